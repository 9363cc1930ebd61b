/*
 * Exposes milliseconds since boot, including deep sleep, through SystemClock.elapsedRealtime.
 */
package com.galvarex;

import android.os.SystemClock;

public class AndroidPlatformTime {
    static public long GetTimeSinceBoot()
    {
        return SystemClock.elapsedRealtime();
    }
}
