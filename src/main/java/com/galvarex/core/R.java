package com.galvarex.core;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fadein = 2130771992;
        public static int fadeout = 2130771993;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int closeicon = 2131230820;
    }

    public static final class id {
        private id() {
        }

        public static int background = 2131361867;
        public static int closeButton = 2131361892;
        public static int closeText = 2131361893;
        public static int hitboxButton = 2131361926;
        public static int progressBar = 2131362168;
        public static int rootLayout = 2131362177;
        public static int webView = 2131362260;
        public static int webviewRoot = 2131362261;
    }

    public static final class layout {
        private layout() {
        }

        public static int webview = 2131558528;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755043;
        public static int webViewClose = 2131755220;
    }

    public static final class style {
        private style() {
        }

        public static int GalvaRex_Theme_Fullscreen = 2131820710;
    }
}
