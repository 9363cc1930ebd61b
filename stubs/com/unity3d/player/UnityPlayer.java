// Stand-in for Unity's player (not served): holds the activity that Unity runs in, which the
// plug-in's classes read.
package com.unity3d.player;

import android.app.Activity;

/**
 * Holds only currentActivity; Unity's real class also hosts and runs the engine.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
