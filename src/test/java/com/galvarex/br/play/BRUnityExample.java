/*
 * Walks one start-up end to end and prints what Unity would read. It launches BRUnityActivity from
 * the package's launch intent, queries every Parameters getter and the boot time, and feeds one
 * network-up event to the receiver. It then schedules a local notification and fires its alarm so
 * the posted notification can be printed. Nothing is asserted; the run fails only if a step
 * throws, such as when no alarm appears within about five seconds or no notification was posted
 * under tag local_notification with id 7.
 */
package com.galvarex.br.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galvarex.AndroidPlatformTime;
import com.galvarex.NetworkStateReceiver;
import com.galvarex.Parameters;
import com.galvarex.notifications.LocalNotifications;
import com.galvarex.notifications.LocalisationReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The start: Android launches the activity, then this plays Unity's C# side. Run it with the
 * README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class BRUnityExample {

    @Test
    public void run() throws Exception {
        // Android's part: the launcher starts the app with Unity's command line.
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, which
        // would fail on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtra("unity", "-force-vulkan");
        Robolectric.buildActivity(BRUnityActivity.class, launch).setup();
        // Printed after onCreate, so it shows the command line as the activity rewrote it.
        System.out.println("command line: " + UnityPlayer.currentActivity.getIntent().getStringExtra("unity"));

        // Unity's part.
        System.out.println("app: " + Parameters.getAppName() + " (" + Parameters.getAppShortName() + ") "
                + Parameters.getBundleVersion() + " / " + Parameters.getBundleVersionInternal()
                + " / " + Parameters.getBundleVersionInteger());
        System.out.println("device: " + Parameters.getDevice() + ", model " + Parameters.getModel()
                + ", short " + Parameters.getDeviceShort() + ", brand " + Parameters.getBrand()
                + ", manufacturer " + Parameters.getManufacturer() + ", hardware " + Parameters.getHardware());
        System.out.println("os: " + Parameters.getOsVersion() + ", sdk " + Parameters.getSdkVersion());
        System.out.println("locale: " + Parameters.getLocale() + ", language " + Parameters.getDefaultLanguage()
                + ", tag " + Parameters.getLocaleTag());
        System.out.println("carrier: '" + Parameters.getCarrier() + "', android id " + Parameters.getAndroidId()
                + ", odin1 " + Parameters.getDeviceOdin1());
        System.out.println("time since boot: " + AndroidPlatformTime.GetTimeSinceBoot() + " ms");

        // The receiver is expected to register its callback on construction, which the loop below
        // relies on.
        NetworkStateReceiver network = new NetworkStateReceiver();
        network.SetListener(isConnected -> System.out.println("network status changed: " + isConnected));
        // Android's part: a network with internet comes up.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Delivered by hand, as the system would when a network comes up; the listener then
            // prints true.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        System.out.println("connected: " + network.IsConnected());
        // Unregisters the callback so it does not outlive this run.
        network.Shutdown();

        // Channels are made directly here, whereas the tests make them through a locale-changed
        // broadcast.
        LocalisationReceiver.InitialiseNotificationChannels(UnityPlayer.currentActivity);
        LocalNotifications notifications = new LocalNotifications();
        notifications.Initialise();
        // Intent id -1 makes the alarm's data use notification id 7. The loc key and its argument
        // become the text, and the trigger is one minute ahead.
        notifications.ScheduleNotification(-1, 7, System.currentTimeMillis() + 60_000,
                "{\"title\":\"Rewards\",\"loc\":\"notification_coins_waiting\",\"loc_args\":[\"50\"],"
                        + "\"notification_id\":7,\"deep_link\":\"/Shop?id=1\"}");

        // Android's part: the alarm fires once it is set.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Scheduling runs on LocalNotifications' own thread, so this polls up to 500 times, 10 ms
        // apart, for the alarm.
        for (int i = 0; i < 500 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(10);
        }
        // Sends the alarm's PendingIntent at once instead of waiting for its time; idling the main
        // looper then runs the receiver.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up by the tag and by the payload's notification_id.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("local_notification", 7);
        System.out.println("notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE)
                + " - " + posted.extras.getString(Notification.EXTRA_TEXT) + " on channel " + posted.getChannelId());
    }
}
