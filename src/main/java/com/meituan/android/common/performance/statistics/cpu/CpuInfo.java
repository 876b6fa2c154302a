package com.meituan.android.common.performance.statistics.cpu;

import com.meituan.android.common.performance.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU rate of this process: the share, in percent of all CPUs, of the CPU time that passed
 * between two readings of /proc/stat that this process spent (user + system, with waited-for
 * children) by /proc/self/stat. The first reading is taken at construction.
 */
public class CpuInfo {

    private static final String TAG = "CpuInfo";

    private long mLastTotalTime;
    private long mLastProcessTime;

    public CpuInfo() {
        try {
            mLastTotalTime = readTotalCpuTime();
            mLastProcessTime = readProcessCpuTime();
        } catch (IOException e) {
            LogUtil.e(TAG, "CpuInfo: " + e.getMessage(), e);
        }
    }

    /**
     * Rate since the previous call (or construction), 0 when no CPU time passed or /proc can't be
     * read.
     */
    public synchronized double getProcessCpuRate() {
        try {
            long totalTime = readTotalCpuTime();
            long processTime = readProcessCpuTime();
            long totalDelta = totalTime - mLastTotalTime;
            long processDelta = processTime - mLastProcessTime;
            mLastTotalTime = totalTime;
            mLastProcessTime = processTime;
            if (totalDelta <= 0 || processDelta < 0) {
                return 0;
            }
            return 100.0 * processDelta / totalDelta;
        } catch (IOException e) {
            LogUtil.e(TAG, "getProcessCpuRate: " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Sum of user, nice, system, idle, iowait, irq, softirq and steal of the "cpu" line of
     * /proc/stat, in clock ticks.
     */
    private static long readTotalCpuTime() throws IOException {
        String line = readFirstLine("/proc/stat");
        String[] fields = line.trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < fields.length && i <= 8; i++) {
            total += Long.parseLong(fields[i]);
        }
        return total;
    }

    /**
     * utime + stime + cutime + cstime (fields 14 to 17) of /proc/self/stat, in clock ticks. The
     * fields are counted after the command name, which is in parentheses and may hold spaces.
     */
    private static long readProcessCpuTime() throws IOException {
        String line = readFirstLine("/proc/self/stat");
        String[] fields = line.substring(line.lastIndexOf(')') + 1).trim().split("\\s+");
        // fields[0] is field 3 (state)
        return Long.parseLong(fields[11]) + Long.parseLong(fields[12])
                + Long.parseLong(fields[13]) + Long.parseLong(fields[14]);
    }

    private static String readFirstLine(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line = reader.readLine();
            if (line == null) {
                throw new IOException(path + " is empty");
            }
            return line;
        } finally {
            reader.close();
        }
    }
}
