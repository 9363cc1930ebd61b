// Stand-in for Unity's player activity (not served): on create it becomes the current activity
// and passes the command line in the intent extra "unity" through
// updateUnityCommandLineArguments, keeping what comes back in that extra. No engine runs.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        // After this point, Unity's own activity creates its UnityPlayer view and sets it as the
        // content. This stub sets no content view and assigns currentActivity itself above.
        getIntent().putExtra("unity", cmdLine);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
