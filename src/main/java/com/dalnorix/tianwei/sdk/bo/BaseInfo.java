/*
 * Holds the common fields of a serialized upload record: error code and detail, a key prefix and
 * local IP taken at construction, and a per-record retry counter, while device details sit in
 * static fields filled once at class load.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.os.Build;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.utils.AppUtils;

import java.io.Serializable;

/**
 * 基本上报信息实体类
 */
public abstract class BaseInfo implements Serializable
{
	private String key;
	private String errcode;
	private String errdetail;
	/**
	 * Static fields are shared by all records and are not written by Java serialization; only
	 * model, manufac, os_type and os_version are set here, and the rest stay null until assigned.
	 */
	public static String uname;

	public static String model;
	public static String manufac;
	public static String os_type;
	public static String os_version;
	public static String device_id;
	public static String device_mac;
	public static String device_resolution;
	public static String appversion;
	public static String uuid;
	private String local_ip;
	/**
	 * 上报失败次数
	 * 当上报次数达到自定义上报次数阈值时，就不进行再上报。
	 */
	private int uploadFailCount;

	static
	{
		manufac = Build.MANUFACTURER;
		model = Build.MODEL;
		os_type = "android_stb";
		os_version = "android " + Build.VERSION.RELEASE;
	}

	public BaseInfo(String errcode, String errdetail)
	{
		this.errcode = errcode;
		this.errdetail = errdetail;
		this.key = Logger.reportTerminalLogSecretPrefix;
		this.local_ip = AppUtils.getLocalIpAddress();
	}

	public String getErrcode()
	{
		return errcode;
	}

	public String getKey()
	{
		return key;
	}


	public int getUploadFailCount()
	{
		return uploadFailCount;
	}

	public void setUploadFailCount(int uploadFailCount)
	{
		this.uploadFailCount = uploadFailCount;
	}
}
