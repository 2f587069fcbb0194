/*
 * Report entity that passes an error code and detail straight to BaseInfo.
 */
package com.dalnorix.tianwei.sdk.bo;

import java.io.Serializable;

/**
 * 自动上报（自动抓取或崩溃）实体类
 */
public class AutoInfo extends BaseInfo implements Serializable
{
	public AutoInfo(String errcode, String errdetail) {
		super(errcode, errdetail);
	}
}
