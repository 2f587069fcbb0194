/*
 * Lowercase tag keywords that decide which logcat lines from other processes are kept.
 */
package com.dalnorix.tianwei.sdk.utils;

/**
 * 其它进程的logcat行只有tag包含以下关键字（小写）之一时才保留
 */
public class TagKeywords {

	public static String[] keyWords = {"player", "media", "drm", "udrm", "xul", "dalnorix", "ott",
			"androidruntime", "activitymanager"};
}
