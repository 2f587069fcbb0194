/*
 * Reports total RAM from /proc/meminfo and the total size of the data partition through StatFs,
 * both in KB.
 */
package com.dalnorix.data.acquisition.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 内存与存储容量（KB）；读取失败返回 -1
 */
public class MemInfoUtils {

    /**
     * MemTotal of /proc/meminfo.
     */
    public static long getRAMSize() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("MemTotal:")) {
                        // The line reads like "MemTotal: <n> kB", so index 1 is already in KB; if
                        // no such line appears, the method falls through to -1.
                        return Long.parseLong(line.split("\\s+")[1]);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Total size of the data partition.
     */
    public static long getROMSize() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // Block count times block size gives bytes, and dividing by 1024 gives KB: 1,000,000
            // blocks of 4096 bytes give 4,000,000 KB.
            return statFs.getBlockCountLong() * statFs.getBlockSizeLong() / 1024;
        } catch (Exception e) {
            return -1;
        }
    }
}
