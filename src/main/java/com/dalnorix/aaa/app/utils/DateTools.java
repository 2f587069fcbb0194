/*
 * Converts between epoch seconds and text with SimpleDateFormat patterns, in the app time zone or,
 * for getUtcTime, in UTC.
 */
package com.dalnorix.aaa.app.utils;

import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are epoch seconds. Server times are read and written in the app's time zone
 * (XulTime.getTimeZone()).
 */
public class DateTools {
    /**
     * Parses text with pattern. Returns 0 when text is null or does not parse, so callers can test
     * for a value <= 0.
     */
    public static long getTime(String pattern, String text) {
        if (pattern == null || text == null) {
            return 0;
        }
        try {
            Date date = format(pattern, XulTime.getTimeZone()).parse(text);
            // Dividing drops the milliseconds, e.g. 90500 ms gives 90.
            return date == null ? 0 : date.getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatTime(String pattern, long seconds) {
        // Uses the same zone as getTime, so getTime followed by formatTime with one pattern
        // returns the text at that pattern's precision.
        return format(pattern, XulTime.getTimeZone()).format(new Date(seconds * 1000));
    }

    /**
     * Formats a time in milliseconds as UTC, e.g. "2024-01-01T04:00:00Z".
     */
    public static String getUtcTime(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")).format(new Date(millis));
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        // Each call gets a new formatter because SimpleDateFormat is not thread-safe. Locale.US
        // keeps digits and month names the same whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format;
    }
}
