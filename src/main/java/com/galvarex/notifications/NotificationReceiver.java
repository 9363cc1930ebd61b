/*
 * Turns a scheduled local-notification broadcast into a posted notification. onReceive checks for
 * the local flag; sendNotification then merges settings from built-in defaults, the receiver's
 * manifest meta-data and the JSON payload, with later sources winning, and posts the notification
 * followed by a group summary. BuildIntent makes the tap action, which opens an activity and can
 * carry a deep link as its data. Notifications are posted under the tag local_notification, and
 * the summary under push with a fixed id; these are the same tag and id pairs that
 * LocalNotifications cancels.
 */
package com.galvarex.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    static final String GROUP_ID = "main_group";
    /**
     * The summary always uses this fixed id, so each new post replaces the previous summary
     * instead of adding another.
     */
    static final int SUMMARY_NOTIFICATION_ID = 10000;

    /**
     * Extra key for the flag that LocalNotifications sets on alarm intents; onReceive displays
     * nothing for intents without it.
     */
    static final String LOCAL_NOTIFICATION_EXTRA = "local_notification";
    /**
     * Extra key that holds the JSON payload string.
     */
    static final String NOTIFICATION_PAYLOAD_EXTRA = "msg";
    static final String MESSAGE_KEY = "message";
    static final String TITLE_KEY = "title";
    static final String SMALL_ICON_KEY = "small_icon";
    static final String BADGE_NUMBER_KEY = "badge_number";
    static final String DEEP_LINK_KEY = "deep_link";
    static final String CHANNEL_ID_KEY = "channel_id";
    static final String NOTIFICATION_ID_KEY = "notification_id";

    /**
     * Deep link attached to the summary's tap intent in place of any payload link.
     */
    static final String SUMMARY_DEEPLINK = "/Default?id=AndroidSummaryNotification&source=local";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents flagged as local notifications are displayed here
        Bundle extras = intent.getExtras();
        // An empty extras bundle or an absent flag skips display entirely.
        if (!extras.isEmpty() && extras.getBoolean(LOCAL_NOTIFICATION_EXTRA, false)) {
            Log.d(TAG, "Received Local Msg: " + extras.toString());

            // Display a notification
            try {
                this.sendNotification(context, intent);
            } catch (JSONException e) {
                // If there was an error loading the payload json, log the error
                Log.e(TAG, "The intent's payload JSON was malformed: " + e.getMessage());
            }
        }

        // Reports success to the broadcast whether or not a notification was posted.
        setResultCode(Activity.RESULT_OK);
    }

    private void sendNotification(Context context, Intent intent) throws JSONException {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Default target activity, which the receiver's activity meta-data and then the payload's
        // activity key can replace.
        String activityClassName = "com.galvarex.GalvaRexUnityActivity";
        String icon = null;
        String smallIcon = null;
        String largeIcon = null;
        // Used unless meta-data or the payload names another channel. The id must match a channel
        // that exists, or Android does not show the notification.
        String channel = "default";

        try {
            // Reads this receiver's own manifest entry to get its meta-data.
            ComponentName cn = new ComponentName(context, NotificationReceiver.class.getCanonicalName());
            ActivityInfo ai = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            if (metaData != null) {
                if (metaData.containsKey("activity")) {
                    activityClassName = metaData.getString("activity");
                }
                // icon sets both sizes first, so small_icon or large_icon in the same bundle
                // overrides only that one. For example, icon a with small_icon b gives small b and
                // large a.
                if (metaData.containsKey("icon")) {
                    icon = metaData.getString("icon");
                    smallIcon = icon;
                    largeIcon = icon;
                }
                if (metaData.containsKey("small_icon")) {
                    smallIcon = metaData.getString("small_icon");
                }
                if (metaData.containsKey("large_icon")) {
                    largeIcon = metaData.getString("large_icon");
                }
                if (metaData.containsKey("channel")) {
                    channel = metaData.getString("channel");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Without the receiver's manifest entry nothing is posted.
            Log.e(TAG, "Package manager could not find the notification receiver");
            return;
        }

        String payloadJsonString = intent.getExtras().getString(NOTIFICATION_PAYLOAD_EXTRA);
        // Attempt to load the payload
        JSONObject payload = new JSONObject(payloadJsonString);

        // Process payload

        if (payload.has("activity")) {
            // Payload keys override the meta-data values read above, with the same icon
            // precedence.
            activityClassName = payload.getString("activity");
        }

        if (payload.has("icon")) {
            icon = payload.getString("icon");
            smallIcon = icon;
            largeIcon = icon;
        }

        if (payload.has(SMALL_ICON_KEY)) {
            smallIcon = payload.getString(SMALL_ICON_KEY);
        }

        if (payload.has("large_icon")) {
            largeIcon = payload.getString("large_icon");
        }

        // Starts at DEFAULT_LIGHTS unless the payload gives defaults; the value is only passed on
        // to CreateGroupSummaryNotification.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (payload.has("defaults")) {
            defaults = payload.getInt("defaults");
        }

        boolean autoCancel = true;
        if (payload.has("auto_clear")) {
            autoCancel = payload.getBoolean("auto_clear");
        }

        // Payloads without notification_id all use id 1 under the same tag, so each one replaces
        // the last.
        int notificationId = 1;
        String deepLink = null;

        if (payload.has(NOTIFICATION_ID_KEY)) {
            notificationId = payload.getInt(NOTIFICATION_ID_KEY);
        }
        if (payload.has(BADGE_NUMBER_KEY)) {
            // The badge number is read but not used
            payload.getString(BADGE_NUMBER_KEY);
        }
        if (payload.has(DEEP_LINK_KEY)) {
            deepLink = payload.getString(DEEP_LINK_KEY);
        }
        if (payload.has(CHANNEL_ID_KEY)) {
            channel = payload.getString(CHANNEL_ID_KEY);
        }

        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // Get the title and message
        String title = payload.getString(TITLE_KEY);
        // A message key wins over loc, and with neither the text stays empty. A missing title has
        // already thrown JSONException above, which onReceive catches.
        String message = "";
        if (payload.has(MESSAGE_KEY)) {
            message = payload.getString(MESSAGE_KEY);
        }
        else if (payload.has("loc")) {
            String loc = payload.getString("loc");
            // Without a matching string resource the key itself is shown
            message = loc;
            String[] locArgs = null;
            // loc names a string resource. For example, loc reward_text with loc_args ["3"] and
            // the resource text "You have %1$s rewards" gives "You have 3 rewards".
            int resId = res.getIdentifier(loc, "string", packageName);
            if (resId != 0) {
                if (payload.has("loc_args")) {
                    JSONArray locArgsArray = payload.getJSONArray("loc_args");
                    locArgs = new String[locArgsArray.length()];
                    for (int i=0; i < locArgsArray.length(); i++) {
                        locArgs[i] = locArgsArray.getString(i);
                    }
                    // Each loc_args element is read as a string and passed as a format argument.
                    message = res.getString(resId, (Object[]) locArgs);
                }
                else {
                    message = res.getString(resId);
                }
            }
        }

        // Built first so that tapping opens the chosen activity, carrying the payload's deep link
        // if there is one.
        PendingIntent contentIntent = BuildIntent(activityClassName, context, packageName, deepLink);

        Notification.Builder builder=new Notification.Builder(context, channel);
        builder.setAutoCancel(autoCancel)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setGroup(GROUP_ID);

        // A small icon is required: with none, or with a name that is not a drawable, nothing is
        // posted, not even the summary.
        if (smallIcon != null && !smallIcon.isEmpty()) {
            int resId = res.getIdentifier(smallIcon, "drawable", packageName);
            builder.setSmallIcon(resId);
            if (resId == 0) {
                Log.d(TAG, "Small icon " + smallIcon + " is not a drawable, the notification is not sent");
                return;
            }
        }
        else {
            Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
            return;
        }

        // A large icon is optional, and a name with no matching drawable is skipped without a log.
        if (largeIcon != null && !largeIcon.isEmpty()) {
            int id = res.getIdentifier(largeIcon, "drawable", packageName);
            if (id != 0) {
                Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, id);
                builder.setLargeIcon(largeIconBitmap);
            }
        }

        Notification notification = builder.build();

        boolean isLocal = intent.getBooleanExtra(LOCAL_NOTIFICATION_EXTRA, false);

        // Android identifies a posted notification by tag and id together, so this tag must match
        // the one the cancel methods pass.
        if (isLocal) {
            // Local notifications use their own tag so they can be cancelled specifically
            notificationManager.notify("local_notification", notificationId, notification);
        }
        else {
            notificationManager.notify("push", notificationId, notification);
        }

        // Add the group summary notification
        notificationManager.notify("push", SUMMARY_NOTIFICATION_ID, CreateGroupSummaryNotification(context, activityClassName, autoCancel, defaults, title, message, smallIcon, largeIcon, channel, GROUP_ID));
    }

    /**
     * Builds the group summary that bundles the posted notifications. It shares their channel,
     * group and icons, and tapping it opens the same activity with SUMMARY_DEEPLINK.
     */
    private Notification CreateGroupSummaryNotification(Context context, String activityClassName, boolean autoCancel, int defaults, String title, String message, String smallIcon, String largeIcon, String channelId, String groupId) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // Add name / activity for background launches
        PendingIntent contentIntent = BuildIntent(activityClassName, context, packageName, SUMMARY_DEEPLINK);

        Notification.Builder builder=new Notification.Builder(context, channelId);
        builder.setAutoCancel(autoCancel)
                .setGroup(groupId)
                .setGroupSummary(true)
            .setContentIntent(contentIntent);

        // The caller posts the summary only after it has resolved this small icon to a drawable,
        // so this lookup finds the same non-zero id.
        if (smallIcon != null && !smallIcon.isEmpty()) {
            int resId = res.getIdentifier(smallIcon, "drawable", packageName);
            builder.setSmallIcon(resId);
        }
        else {
            Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
        }

        if (largeIcon != null && !largeIcon.isEmpty()) {
            int id = res.getIdentifier(largeIcon, "drawable", packageName);
            if (id != 0) {
                Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, id);
                builder.setLargeIcon(largeIconBitmap);
            }
        }

        return builder.build();
    }

    /**
     * Returns an immutable PendingIntent that starts the named activity, or the package's launch
     * intent when the class cannot be loaded.
     */
    private PendingIntent BuildIntent(String activityClassName, Context context, String packageName, String deepLink) {
        // Find the activity to display
        Intent activityIntent;

        try {
            // Class.forName needs a fully qualified name, so the meta-data or payload activity
            // value must give one.
            Class<?> activity = Class.forName(activityClassName);
            activityIntent = new Intent(context, activity);
        } catch (ClassNotFoundException e) {
            // Intent class could not be found.  Go with the default activity
            Log.d(TAG, "Failed to find class for activity: " + activityClassName + ", using launch intent instead");
            activityIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }

        if (deepLink != null && !deepLink.isEmpty()) {
            Log.d(TAG, "Received notification with deep link: " + deepLink);
            // NOTE:  The deep link is already encoded and must NOT be encoded again with URLEncoder
            activityIntent.setData(Uri.parse(deepLink));
            activityIntent.setAction(Intent.ACTION_VIEW);
        }

        // Every call uses request code 0. Intents that differ only in their data are still
        // separate PendingIntents, while two with the same activity and link share one.
        return PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Starts the running Unity activity's own class again with the deep link as VIEW data. The
     * activity's launch mode decides whether this makes a new instance or delivers onNewIntent.
     */
    public static void InjectDeeplink(String deepLink) {
        Log.d(TAG, "Injecting Deeplink: " + deepLink);

        // Get the current activity
        Activity activity = UnityPlayer.currentActivity;

        // Call activity, which will reopen with an updated url
        Intent intent = new Intent(activity, activity.getClass());
        // The link is parsed as given, without further encoding, like the links in BuildIntent.
        intent.setData(Uri.parse(deepLink));
        intent.setAction(Intent.ACTION_VIEW);
        activity.startActivity(intent);
    }
}
