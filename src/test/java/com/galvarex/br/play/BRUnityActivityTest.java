/*
 * Checks the job-worker affinity mask that BRUnityActivity adds to Unity's command line.
 * expectedMask rebuilds that mask from the same per-CPU capacity files under /sys on the machine
 * running the test.
 */
package com.galvarex.br.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BRUnityActivityTest {

    /** The mask with the two highest-capacity CPUs cleared, lower indices first among equals. */
    static String expectedMask(int cpuCount) throws Exception {
        long[] caps = new long[cpuCount];
        for (int i = 0; i < cpuCount; i++) {
            File f = new File("/sys/devices/system/cpu/cpu" + i + "/cpu_capacity");
            // A CPU without a capacity file counts as capacity 0.
            caps[i] = f.exists() ? Long.parseLong(Files.readString(f.toPath()).trim()) : 0;
        }
        int top = cpuCount - 1;
        int second = cpuCount - 2;
        // If every capacity is 0, the two highest-numbered CPUs are taken; otherwise the strict
        // comparisons below keep the lowest index among ties.
        if (java.util.Arrays.stream(caps).max().getAsLong() > 0) {
            top = 0;
            for (int i = 1; i < cpuCount; i++) if (caps[i] > caps[top]) top = i;
            // second starts on a CPU other than top, so the scan never picks top twice.
            second = top == 0 ? 1 : 0;
            for (int i = 0; i < cpuCount; i++) if (i != top && caps[i] > caps[second]) second = i;
        }
        // Sets all CPU bits, then clears top and second: with 8 CPUs and no capacity files,
        // clearing bits 7 and 6 turns ff into 3f.
        return BigInteger.ONE.shiftLeft(cpuCount).subtract(BigInteger.ONE).clearBit(top).clearBit(second).toString(16);
    }

    @Test
    public void launchPassesCommandLineThroughAffinityMask() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("unity", "-force-vulkan");
        BRUnityActivity activity = Robolectric.buildActivity(BRUnityActivity.class, intent).setup().get();

        int cpus = 0;
        while (new File("/sys/devices/system/cpu/cpu" + cpus).exists()) cpus++;
        // The mask is expected only with more than two CPUs; otherwise the command line stays
        // unchanged.
        String expected = cpus > 2
                ? "-force-vulkan -platform-android-jobworker-affinity " + expectedMask(cpus)
                : "-force-vulkan";
        assertEquals(expected, activity.getIntent().getStringExtra("unity"));
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void maskClearsTheTwoHighestCapacityCpusOnAnyCount() throws Exception {
        // generateAffinityMask is private, so it is reached by reflection and called with 8,
        // whatever CPU count the host has.
        Method generate = BRUnityActivity.class.getDeclaredMethod("generateAffinityMask", int.class);
        generate.setAccessible(true);
        assertEquals(expectedMask(8), generate.invoke(new BRUnityActivity(), 8));
    }
}
