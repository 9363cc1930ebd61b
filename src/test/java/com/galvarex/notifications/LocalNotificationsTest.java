/*
 * Tests local notifications end to end under Robolectric. LocalNotifications schedules RTC alarms
 * from its own thread, and firing each alarm's PendingIntent lets NotificationReceiver post the
 * notification. Each test clears UnityPlayer.currentActivity, sends a locale-changed broadcast to
 * create the channels, then launches BRUnityActivity and initialises a fresh LocalNotifications.
 * The helpers wait for the background work, pick out each new alarm, and fire it on the main
 * looper.
 */
package com.galvarex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvarex.br.play.BRUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Context app;
    private BRUnityActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private LocalNotifications notifications;

    @Before
    public void launch() {
        // Cleared so the locale broadcast below is handled with no current activity.
        UnityPlayer.currentActivity = null;
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Broadcasts are queued on the main looper; idling runs the receiver that creates the
        // channels before anything else happens.
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(BRUnityActivity.class).setup().get();
        notifications = new LocalNotifications();
        // Initialise is expected to return true on each fresh instance.
        assertTrue(notifications.Initialise());
    }

    /** LocalNotifications works on its own thread: waits, bounded, for what it should do. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls, 10 ms apart, for about 5 s in total.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Checked again so that a timeout fails the test instead of letting it carry on.
        assertTrue(done.getAsBoolean());
    }

    private ScheduledAlarm schedule(int intentId, int notificationId, String json) throws InterruptedException {
        // Alarms are appended in order, so the new one sits at the old list size; every test uses
        // the same fixed trigger time.
        int before = alarms.getScheduledAlarms().size();
        notifications.ScheduleNotification(intentId, notificationId, 1_900_000_000_000L, json);
        await(() -> alarms.getScheduledAlarms().size() > before);
        return alarms.getScheduledAlarms().get(before);
    }

    private static void fire(ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        alarm.operation.send();
        // Sending only queues the broadcast; idling delivers it, so the notification is posted
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean scheduled(ScheduledAlarm alarm) {
        return alarms.getScheduledAlarms().contains(alarm);
    }

    @Test
    public void localeChangeMakesTheChannels() {
        // The default channel has id default and name General.
        assertEquals("default", shown.getNotificationChannels().get(0).getId());
        assertEquals("General", shown.getNotificationChannels().get(0).getName());
    }

    @Test
    public void scheduleSetsAnRtcAlarmWithTheDecodedPayload() throws Exception {
        // The escaped é in the JSON is expected to arrive decoded in the intent extra.
        ScheduledAlarm alarm = schedule(-1, 42, "{\"title\":\"\\u00e9clair\"}");
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(1_900_000_000_000L, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("{\"title\":\"éclair\"}", fired.getStringExtra(NotificationReceiver.NOTIFICATION_PAYLOAD_EXTRA));
        // The data URI carries the intent id, or the notification id when the intent id is -1: -1
        // with 42 gives 42, and 7 with 42 gives 7. Because the data differs, PendingIntents for
        // different ids stay apart.
        assertEquals("galvarex://notify?notificationId=42", fired.getDataString());
        assertEquals("galvarex://notify?notificationId=7",
                shadowOf(schedule(7, 42, "{}").operation).getSavedIntent().getDataString());
    }

    @Test
    public void firedAlarmPostsTheNotificationAndSummary() throws Exception {
        fire(schedule(5, 5, "{\"title\":\"Rewards\",\"loc\":\"notification_coins_waiting\","
                + "\"loc_args\":[\"50\"],\"notification_id\":5,\"deep_link\":\"/Shop?id=1\"}"));

        Notification posted = shown.getNotification("local_notification", 5);
        assertEquals("Rewards", posted.extras.getString(Notification.EXTRA_TITLE));
        // The loc key resolves to a string resource with loc_args filled in: 50 gives "50 coins
        // waiting".
        assertEquals("50 coins waiting", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", posted.getChannelId());
        // With no small_icon, the icon is the drawable notification_icon.
        assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()),
                posted.getSmallIcon().getResId());
        // Tapping opens BRUnityActivity with ACTION_VIEW and the deep_link as its data.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BRUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("/Shop?id=1", tap.getDataString());
        // A group summary is also posted, under tag push.
        assertTrue(shown.getNotification("push", NotificationReceiver.SUMMARY_NOTIFICATION_ID).isGroupSummary());
    }

    @Test
    public void payloadErrorsShowTheKeyOrPostNothing() throws Exception {
        // A plain message wins over a loc key.
        fire(schedule(1, 1, "{\"title\":\"T\",\"message\":\"plain\",\"loc\":\"notification_coins_waiting\"}"));
        assertEquals("plain", shown.getNotification("local_notification", 1).extras.getString(Notification.EXTRA_TEXT));
        fire(schedule(2, 2, "{\"title\":\"T\",\"loc\":\"no_such_key\"}"));
        // An unknown loc key shows the key itself. Neither payload has a notification_id, so both
        // land on id 1 and the second replaces the first.
        assertEquals("no_such_key", shown.getNotification("local_notification", 1).extras.getString(Notification.EXTRA_TEXT));

        // With no title, nothing is posted.
        fire(schedule(3, 3, "{\"message\":\"no title\",\"notification_id\":3}"));
        assertNull(shown.getNotification("local_notification", 3));
        // An unknown small_icon also means nothing is posted.
        fire(schedule(4, 4, "{\"title\":\"T\",\"small_icon\":\"no_such_icon\",\"notification_id\":4}"));
        assertNull(shown.getNotification("local_notification", 4));
        // Two remain: the notification at id 1 and the summary.
        assertEquals(2, shown.getAllNotifications().size());
    }

    @Test
    public void cancelOneLeavesTheOthers() throws Exception {
        ScheduledAlarm first = schedule(11, 11, "{\"title\":\"A\",\"notification_id\":11}");
        ScheduledAlarm second = schedule(12, 12, "{\"title\":\"B\",\"notification_id\":12}");
        fire(first);
        fire(second);

        notifications.CancelNotification(11);
        // Cancelling runs on the background thread, so the test waits for the alarm to go.
        await(() -> !scheduled(first));
        assertTrue(scheduled(second));
        assertNull(shown.getNotification("local_notification", 11));
        assertNotNull(shown.getNotification("local_notification", 12));
    }

    @Test
    public void cancelAllRemovesAlarmsNotificationsAndSummary() throws Exception {
        fire(schedule(21, 21, "{\"title\":\"A\",\"notification_id\":21}"));
        // Scheduled but never fired, so cancel-all has to remove a pending alarm as well as a
        // posted notification.
        schedule(-1, 22, "{\"title\":\"B\"}");

        notifications.CancelAllNotifications();
        await(() -> alarms.getScheduledAlarms().isEmpty());
        // The empty list includes the push summary.
        await(() -> shown.getAllNotifications().isEmpty());
    }

    @Test
    public void pendingIdsSurviveARestart() throws Exception {
        schedule(31, 31, "{\"title\":\"A\"}");
        // Writes the pending ids to shared preferences, also on the background thread.
        notifications.PersistPendingNotifications();
        await(() -> app.getSharedPreferences("galvarex_local_notifications", Context.MODE_PRIVATE)
                .contains("pending_notification_ids"));

        LocalNotifications restarted = new LocalNotifications();
        // A new instance reads the saved ids in Initialise, so its cancel-all reaches the alarm
        // the first instance set.
        restarted.Initialise();
        restarted.CancelAllNotifications();
        await(() -> alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void injectDeeplinkReopensTheUnityActivity() {
        // Expected to start BRUnityActivity from the current activity, viewing the given deep
        // link.
        NotificationReceiver.InjectDeeplink("/Event?id=9");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BRUnityActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("/Event?id=9", started.getDataString());
    }
}
