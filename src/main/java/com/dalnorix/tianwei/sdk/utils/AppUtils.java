/*
 * Device facts for the log SDK: the local IP comes from the app's NetTools, and the screen size is
 * read from the window manager's default display.
 */
package com.dalnorix.tianwei.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalnorix.aaa.app.utils.NetTools;

public class AppUtils {

	/**
	 * 本机IP，与应用的 NetTools 相同
	 */
	public static String getLocalIpAddress() {
		return NetTools.getLocalIpAddress();
	}

	/**
	 * 屏幕分辨率，如 "1920x1080"
	 */
	public static String getWindowResolution(Context context) {
		// This fresh DisplayMetrics is filled in by getRealMetrics, or replaced by the resources'
		// metrics when no window manager is available.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			// getRealMetrics gives the whole display, including areas taken by system bars, so the
			// size matches the panel and not just the app window.
			windowManager.getDefaultDisplay().getRealMetrics(metrics);
		} else {
			metrics = context.getResources().getDisplayMetrics();
		}
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}
}
