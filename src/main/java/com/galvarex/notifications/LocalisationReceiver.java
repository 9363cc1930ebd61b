/*
 * Creates or refreshes the app's notification channels from a JSON array held in the string
 * resource notification_channels, either when a broadcast arrives or when
 * InitialiseNotificationChannels is called directly. Each array element must give an id and a
 * name, and may give a description and an importance, which defaults to IMPORTANCE_DEFAULT.
 */
package com.galvarex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalisationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalisationReceiver";

    private static final String NOTIFICATION_CHANNEL_JSON = "notification_channels";
    private static final String CHANNEL_ID = "id";
    private static final String CHANNEL_NAME = "name";
    private static final String CHANNEL_DESCRIPTION = "description";
    private static final String CHANNEL_IMPORTANCE = "importance";

    @Override
    public void onReceive(Context context, Intent intent) {
        InitialiseNotificationChannels(context);
    }


    /**
     * Creating a channel whose id already exists updates its name and description instead of
     * adding a second channel, so calling this again picks up changed resource text.
     */
    public static void InitialiseNotificationChannels(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String notificationChannelJson = GetStringResource(context, NOTIFICATION_CHANNEL_JSON);
            JSONArray notificationJsonArray = new JSONArray(notificationChannelJson);

            for (int i = 0; i < notificationJsonArray.length(); i++) {
                JSONObject notificationJson = notificationJsonArray.getJSONObject(i);
                // getString throws JSONException when id or name is missing, which ends the loop;
                // channels created on earlier passes stay registered.
                String channelId = notificationJson.getString(CHANNEL_ID);
                String channelName = notificationJson.getString(CHANNEL_NAME);
                // The null fallback means an absent description leaves the channel's description
                // unset.
                String channelDescription = notificationJson.optString(CHANNEL_DESCRIPTION, null);
                // optInt falls back to the default importance when the key is absent or not a
                // number.
                int channelImportance = notificationJson.optInt(CHANNEL_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);

                if (channelDescription != null) {
                    notificationChannel.setDescription(channelDescription);
                }

                Log.d(TAG, "Refreshing " + channelId + "channel");

                notificationManager.createNotificationChannel(notificationChannel);
            }

        } catch (Resources.NotFoundException | JSONException x) {
            Log.d(TAG, "Missing or Invalid Notification Channel Data.  Check " + NOTIFICATION_CHANNEL_JSON + " string resource value");
            Log.d(TAG, Log.getStackTraceString(x));
        } catch (Exception x) {
            // Any other failure is logged at error level and swallowed, so onReceive returns
            // normally.
            Log.e(TAG, Log.getStackTraceString(x));
        }
    }

    private static String GetStringResource(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        int resId = res.getIdentifier(name, "string", context.getPackageName());

        return res.getString(resId);
    }
}
