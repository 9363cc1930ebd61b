package com.galvarex.br.play;

import com.google.firebase.MessagingUnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;

public class BRUnityActivity extends MessagingUnityPlayerActivity {
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Detect total CPU count by checking /sys/devices/system/cpu/cpu* directories.
        int cpu_count = 0;
        // Counts cpu0, cpu1, … up to the first missing index.
        while (new File("/sys/devices/system/cpu/cpu" + cpu_count).exists())
        {
            cpu_count++;
        }
        
        // Falls back to the runtime's processor count when sysfs lists none.
        if (cpu_count <= 0)
        {
            cpu_count = Runtime.getRuntime().availableProcessors();
        }

        // Generate the affinity mask parameter for 3+ CPU devices.
        // Excludes the two highest-capacity CPUs, leaving the remaining bits set.
        if (cpu_count > 2)
        {
            String mask = generateAffinityMask(cpu_count);
            String arg = "-platform-android-jobworker-affinity " + mask;
            cmdLine = (cmdLine == null || cmdLine.isEmpty()) ? arg : cmdLine + " " + arg;
        } 
        
        return super.updateUnityCommandLineArguments(cmdLine);
    }

    /**
     * Example: 8 CPUs whose highest capacities are cpu6 and cpu7. 0xff with bits 6 and 7 cleared
     * gives "3f", in hex with no "0x" prefix.
     */
    private String generateAffinityMask(int cpu_count) {
        // Read capacity for each CPU from sysfs.
        int idxTop = -1;
        int idxSecond = -1;
        long capTop = -1;
        long capSecond = -1;

        for (int i = 0; i < cpu_count; i++) {
            long cap = 0;
            File capFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpu_capacity");
            if (capFile.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(capFile))) {
                    String line = br.readLine();
                    if (line != null) {
                        cap = Long.parseLong(line.trim());
                    }
                } catch (Exception e) {
                    // Ignore errors; assume capacity 0.
                }
            }

            // Strict > means that among equal capacities, the lowest indices are excluded.
            if (cap > capTop) {
                capSecond = capTop;
                idxSecond = idxTop;
                capTop = cap;
                idxTop = i;
            } else if (cap > capSecond) {
                capSecond = cap;
                idxSecond = i;
            }
        }

        // Fallback: highest index values.
        if (capTop <= 0) {
            idxTop = cpu_count - 1;
            idxSecond = cpu_count - 2;
        }

        // Start with all bits set for cpu_count CPUs
        BigInteger allCpus = BigInteger.ONE.shiftLeft(cpu_count).subtract(BigInteger.ONE);

        // Clear bits for the excluded CPUs
        if (idxTop >= 0) {
            allCpus = allCpus.clearBit(idxTop);
        }
        if (idxSecond >= 0) {
            allCpus = allCpus.clearBit(idxSecond);
        }
        return allCpus.toString(16);
    }
}
