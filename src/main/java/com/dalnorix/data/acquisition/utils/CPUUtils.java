/*
 * Reads CPU time counters in jiffies from /proc: one figure for this process from its stat file,
 * and system-wide total and idle figures from the first line of /proc/stat. Each public method
 * parses a first line through readFirstLine. Any failure returns -1, including a missing file, a
 * missing line or a non-numeric field.
 */
package com.dalnorix.data.acquisition.utils;

import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU时间（jiffies），取自 /proc；读取失败返回 -1
 */
public class CPUUtils {

    private static String readFirstLine(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            // An empty file makes readLine return null, so trim throws NullPointerException;
            // callers catch it as Exception and return -1.
            return reader.readLine().trim();
        } finally {
            reader.close();
        }
    }

    /**
     * utime + stime + cutime + cstime of this process.
     */
    public static long getAppCpuTime() {
        try {
            String line = readFirstLine("/proc/" + Process.myPid() + "/stat");
            // The process name may contain spaces, so the fields are counted after its closing ')'.
            String[] fields = line.substring(line.lastIndexOf(')') + 1).trim().split("\\s+");
            // After the ')' the state letter is index 0, so indices 11 to 14 are the 14th to 17th
            // fields of the stat line.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]) + Long.parseLong(fields[13]) + Long.parseLong(fields[14]);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sum of all columns of the cpu line of /proc/stat.
     */
    public static long getTotalCpuTime() {
        try {
            // Index 0 is the "cpu" label, so the loop sums every counter after it; splitting on
            // \s+ absorbs the double space after the label.
            String[] fields = readFirstLine("/proc/stat").split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            return total;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The idle column of the cpu line of /proc/stat.
     */
    public static long getIdletime() {
        try {
            // Index 4 is the fourth counter after the label, the idle column.
            return Long.parseLong(readFirstLine("/proc/stat").split("\\s+")[4]);
        } catch (Exception e) {
            return -1;
        }
    }
}
