/*
 * Schedules and cancels local notifications by setting one-shot AlarmManager alarms that broadcast
 * to NotificationReceiver, and keeps the ids of scheduled alarms in a set that is saved to
 * SharedPreferences. Initialise must run first: it fetches the system services from the current
 * Unity activity and starts one daemon worker thread, and the public methods do nothing while
 * those are missing. Reads and writes of the id set happen in tasks on that single thread, so the
 * tasks run one at a time in the order they were submitted, starting with the reload of ids saved
 * by an earlier run. Each alarm's PendingIntent is told apart by a data URI that ends in its id,
 * and cancelling rebuilds that URI to find the alarm again.
 */
package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalNotifications {
    private static final String TAG = "UnityLocalNotifications";

    /**
     * Name of the private SharedPreferences file that keeps the pending ids between runs; the ids
     * are stored as strings under PREFS_KEY_PENDING.
     */
    private static final String PREFS_NAME = "galvarex_local_notifications";

    private static final String PREFS_KEY_PENDING = "pending_notification_ids";

    private static final String CHANNEL_NAME_STRING = "channel_name_";
    private static final String CHANNEL_DESC_STRING = "channel_desc_";
    /**
     * Prefix of each alarm intent's data URI. Intent matching compares data, so appending the id
     * keeps alarms apart even though every PendingIntent uses request code 0.
     */
    private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";

    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    private Context appContext;
    /**
     * Single-thread executor created in Initialise and null until then, which each public method
     * checks before queuing work.
     */
    private ExecutorService executor;

    /**
     * Ids of alarms scheduled and not yet cancelled. After Initialise creates the set, it is read
     * and changed only inside executor tasks, so the one worker thread serialises all access to
     * it.
     */
    private HashSet<Integer> pendingNotifications;

    /**
     * Returns true only when both system services were obtained. The executor is created either
     * way, but schedule and cancel calls return at once if either service is null.
     */
    public boolean Initialise() {
        pendingNotifications = new HashSet<>();

        // Later tasks use the application context for preferences and intents, because it outlives
        // the activity.
        appContext = UnityPlayer.currentActivity.getApplicationContext();
        alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        // All registry work runs on this single worker thread, starting with loading the persisted ids.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "GalvaRexNotificationScheduler");
                // A daemon thread does not keep the VM from exiting while tasks are still queued.
                thread.setDaemon(true);
                return thread;
            }
        });
        // This is queued first, so any schedule or cancel call submitted afterwards runs only once
        // the saved ids are back in the set.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadPendingNotifications();
            }
        });

        return alarmManager != null && notificationManager != null;
    }

    // Restores the ids of scheduled notifications saved by an earlier run, so they can still be cancelled.
    private void loadPendingNotifications() {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The null default means nothing was ever saved; returning then leaves the set empty.
        Set<String> storedIds = preferences.getStringSet(PREFS_KEY_PENDING, null);
        if (storedIds == null) {
            return;
        }

        for (String storedId : storedIds) {
            try {
                // Ids are stored as decimal strings, so "42" becomes 42; a duplicate is absorbed
                // by the set.
                pendingNotifications.add(Integer.parseInt(storedId));
            } catch (NumberFormatException parseFailure) {
                // Skip a corrupt entry and keep the rest.
                Log.w(TAG, "Ignoring unparseable pending notification id: " + storedId);
            }
        }
        Log.d(TAG, "Restored " + pendingNotifications.size() + " pending notification ids");
    }

    // Queues a save of the pending ids on the worker thread, after any earlier queued changes.
    public void PersistPendingNotifications() {
        // Before Initialise there is neither a worker thread nor a set to save.
        if (executor == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                savePendingNotifications();
            }
        });
    }

    // Writes the pending ids to SharedPreferences synchronously.
    private void savePendingNotifications() {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A fresh string set is built for each save instead of changing a set held by the
        // preferences.
        Set<String> storedIds = new HashSet<>();
        for (Integer notificationId : pendingNotifications) {
            storedIds.add(String.valueOf(notificationId));
        }

        // commit writes synchronously but blocks only the worker thread. The stored set is
        // replaced as a whole, so ids removed since the last save also vanish from storage.
        preferences.edit().putStringSet(PREFS_KEY_PENDING, storedIds).commit();
    }

    /**
     * The id must be the value that scheduling used as its request code, because the same data URI
     * is rebuilt here to find the alarm.
     */
    public void CancelNotification(final int notificationId) {
        if (alarmManager == null || notificationManager == null || executor == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Context context = appContext;
                final Intent intent = new Intent(context, NotificationReceiver.class);

                pendingNotifications.remove(notificationId);

                Uri dataUri = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
                intent.setData(dataUri);
                // FLAG_NO_CREATE looks up an existing matching PendingIntent without creating one,
                // and gives null when no alarm with this URI is pending.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    Log.d(TAG, "Canceled Nofitification " + notificationId);
                }

                // Also cancel any active notifications
                notificationManager.cancel("local_notification", notificationId);
            }
        });
    }

    /**
     * Cancels each alarm whose id is in the pending set, clears the posted notifications for those
     * ids and the group summary, then empties the set. The logged count covers only alarms that
     * were still found.
     */
    public void CancelAllNotifications() {
        if (alarmManager == null || notificationManager == null || executor == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                int cancelCount = 0;

                final Context context = appContext;
                // One intent is reused for every id, and only its data URI changes on each pass.
                final Intent intent = new Intent(context, NotificationReceiver.class);

                // Remove the summary notification
                notificationManager.cancel("push", NotificationReceiver.SUMMARY_NOTIFICATION_ID);

                for (int notificationId : pendingNotifications) {
                    // Cancel scheduled
                    Uri dataUri = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
                    intent.setData(dataUri);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent);
                        cancelCount += 1;
                    }

                    // Also cancel any active notifications
                    notificationManager.cancel("local_notification", notificationId);
                }

                // This clears the set in memory only; the stored copy is cleared only when
                // PersistPendingNotifications runs.
                pendingNotifications.clear();

                Log.d(TAG, "Canceled " + cancelCount + " Notifications");
            }
        });
    }

    /**
     * Decodes escape sequences in the payload, then sets a wall-clock alarm that broadcasts the
     * payload to NotificationReceiver at timeMillis, given in epoch milliseconds.
     */
    public void ScheduleNotification(final int intentId, final int notificationId, final long timeMillis, final String jsonData) {
        if (alarmManager == null || notificationManager == null || executor == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A non-negative intentId takes the place of notificationId as the key for the
                // alarm and the pending set. For example, intentId -1 with notificationId 42 gives
                // 42, and intentId 7 gives 7.
                int requestCode = (intentId >= 0) ? intentId : notificationId;

                String decodedData = jsonData;

                // Support unicode encoding
                Pattern pattern = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
                Matcher matcher = pattern.matcher(jsonData);
                List<MatchResult> results = new ArrayList<MatchResult>();

                while (matcher.find()) {
                    results.add(matcher.toMatchResult());
                }

                if (results.size() > 0) {
                    StringBuilder sb = new StringBuilder(jsonData);
                    // Process the matches in reverse order, so we don't invalidate any regions.
                    Collections.reverse(results);
                    for (MatchResult m : results) {
                        // Four hex digits never exceed 0xFFFF, so each escape turns into exactly
                        // one char.
                        String replacement = String.valueOf(Character.toChars(Integer.parseInt(m.group(1), 16)));
                        sb.replace(m.start(), m.end(), replacement);
                    }

                    decodedData = sb.toString();
                }

                final Context context = appContext;

                // Build intent to fire
                final Intent intent = new Intent(context, NotificationReceiver.class);
                // The URI is built from requestCode, so cancelling must later pass this same
                // value.
                intent.setData(Uri.parse(NOTIFICATION_DATA_URI + requestCode));
                intent.putExtra(NotificationReceiver.LOCAL_NOTIFICATION_EXTRA, true);
                intent.putExtra(NotificationReceiver.NOTIFICATION_PAYLOAD_EXTRA, decodedData);
                // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this id and replaces
                // its payload. Setting the alarm again with it replaces the earlier time, so each
                // id keeps at most one alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Add notification to pending set
                pendingNotifications.add(requestCode);

                // Schedule local notification
                alarmManager.set(AlarmManager.RTC, timeMillis, pendingIntent);
                Log.d(TAG, "Scheduled Notification " + requestCode);
            }
        });
    }
}
