/*
 * Gives the SDK the data acquisition library's md5 under the name MD5.
 */
package com.dalnorix.tianwei.sdk.utils;

public class Tools {

	/**
	 * 小写十六进制MD5，与大数据SDK的 Tools.md5 相同
	 */
	public static String MD5(String text) {
		return com.dalnorix.data.acquisition.utils.Tools.md5(text);
	}
}
