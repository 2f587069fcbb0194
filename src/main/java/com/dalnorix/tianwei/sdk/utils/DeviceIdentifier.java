/*
 * Hands the log SDK the same device id the app itself uses; the context argument is accepted but
 * not read.
 */
package com.dalnorix.tianwei.sdk.utils;

import android.content.Context;

import com.dalnorix.aaa.app.utils.DeviceInfo;

public class DeviceIdentifier {

	/**
	 * 设备ID，与应用 DeviceInfo.getDeviceId() 相同
	 */
	public static String getAAADeviceId(Context context) {
		return DeviceInfo.getDeviceId();
	}
}
