/*
 * Log timestamps taken from the app clock XulTime, so log times match the app's own notion of now.
 */
package com.dalnorix.tianwei.sdk.utils;

import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日志时钟，与应用时钟（XulTime）一致
 */
public class LoggerTime {

	public static long currentTimeMillis() {
		return XulTime.currentTimeMillis();
	}

	/**
	 * 当前时间，如 "20240102153045123"；用作目录名、zip条目名和密码种子
	 */
	public static String getCurrentTime() {
		// A new SimpleDateFormat is made on every call because instances are not thread-safe;
		// Locale.US keeps ASCII digits whatever the device locale, and the device's default time
		// zone applies.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(currentTimeMillis());
	}
}
