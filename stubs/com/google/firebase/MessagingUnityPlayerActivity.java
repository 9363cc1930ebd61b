// Stand-in for Firebase's Unity messaging activity (not served): a plain Unity player activity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Empty here; Firebase's class forwards incoming message intents to its messaging service.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
