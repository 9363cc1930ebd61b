/*
 * Checks the values Parameters hands to Unity against Robolectric's shadows. Device and OS fields
 * come from Build, app name and versions from the launched activity's manifest, locale from the
 * JVM default, carrier and Android ID from telephony and secure settings, and boot time from the
 * main looper's clock. Each test first launches BRUnityActivity so that
 * UnityPlayer.currentActivity is set; one test clears it to check the fallbacks.
 */
package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvarex.br.play.BRUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {
    /**
     * Read when JUnit builds the test instance, which it does for each test, so every test
     * restores the locale it started with.
     */
    private final Locale savedLocale = Locale.getDefault();
    private Application app;

    @Before
    public void launch() {
        Robolectric.buildActivity(BRUnityActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void timeSinceBootFollowsElapsedRealtime() {
        long before = AndroidPlatformTime.GetTimeSinceBoot();
        assertEquals(SystemClock.elapsedRealtime(), before);
        // Robolectric's paused looper owns the clock, so idling for 3 s moves elapsedRealtime by
        // exactly 3000 ms: a start of 100 reads 3100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before + 3000, AndroidPlatformTime.GetTimeSinceBoot());
    }

    @Test
    public void deviceAndOsComeFromBuild() {
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setDevice("panther");
        ShadowBuild.setVersionIncremental("9876");
        ShadowBuild.setVersionRelease("15");
        // The device string joins model and device with a spaced hyphen.
        assertEquals("Pixel 7 - panther", Parameters.getDevice());
        assertEquals("Pixel 7", Parameters.getModel());
        assertEquals("panther", Parameters.getDeviceShort());
        assertEquals(Build.BRAND, Parameters.getBrand());
        assertEquals(Build.MANUFACTURER, Parameters.getManufacturer());
        assertEquals(Build.HARDWARE, Parameters.getHardware());
        // The OS version is the JVM's os.version property, then an underscore, then the
        // incremental build.
        assertEquals(System.getProperty("os.version") + "_9876", Parameters.getOsVersion());
        assertEquals("15", Parameters.getSdkVersion());
    }

    @Test
    public void appIdentityAndVersionComeFromTheManifest() {
        assertEquals("BR Play", Parameters.getAppName());
        assertEquals("com.galvarex.br.play", Parameters.getAppShortName());
        assertEquals("1.0.0", Parameters.getBundleVersion());
        assertEquals("100", Parameters.getBundleVersionInternal());
        assertEquals(100, Parameters.getBundleVersionInteger());
    }

    @Test
    public void appValuesFallBackWithoutActivity() {
        // With no current activity, the app getters give fixed defaults, the carrier is empty, and
        // the odin1 value is expected to equal Build.FINGERPRINT.
        UnityPlayer.currentActivity = null;
        assertEquals("unknown", Parameters.getAppName());
        assertEquals("unknown", Parameters.getAppShortName());
        assertEquals("0.0.0", Parameters.getBundleVersion());
        assertEquals("1", Parameters.getBundleVersionInternal());
        assertEquals(1, Parameters.getBundleVersionInteger());
        assertEquals("", Parameters.getCarrier());
        assertEquals(Build.FINGERPRINT, Parameters.getDeviceOdin1());
    }

    @Test
    public void localeComesFromTheDefault() {
        Locale.setDefault(new Locale("pt", "BR"));
        // pt-BR splits into country BR and language pt, and the tag joins them with a hyphen.
        assertEquals("BR", Parameters.getLocale());
        assertEquals("pt", Parameters.getDefaultLanguage());
        assertEquals("pt-BR", Parameters.getLocaleTag());
    }

    @Test
    public void carrierIsNetworkOperatorUnlessCdmaWithReadySim() {
        // Outside CDMA, the carrier is the network operator, whatever the SIM operator says.
        telephony().setNetworkOperator("310260");
        telephony().setSimOperator("311480");
        assertEquals("310260", Parameters.getCarrier());

        telephony().setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // CDMA alone is not enough: with the SIM absent, the network operator is still used.
        telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("310260", Parameters.getCarrier());
        // Only CDMA together with a ready SIM switches to the SIM operator.
        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("311480", Parameters.getCarrier());
    }

    @Test
    public void androidIdAndItsOdin1Hash() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", Parameters.getAndroidId());
        // A fixed expected digest of the id set above; changing that id means changing this value.
        assertEquals("6367c48dd193d56ea7b0baad25b19455e529f5ee", Parameters.getDeviceOdin1());
    }

    @Test
    public void emulatorAndroidIdFallsBackToTelephonyId() {
        // Both phone-state permissions are granted so the telephony device id can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE");
        telephony().setDeviceId("355458061234567");
        // With ANDROID_ID equal to this value, getAndroidId is expected to return the telephony
        // device id instead.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("355458061234567", Parameters.getAndroidId());
    }
}
