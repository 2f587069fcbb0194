package com.dalnorix.tianwei.sdk.bo;

import java.io.ByteArrayOutputStream;

/**
 * 上传参数实体类
 */
public class UploadInfo {
	/**
	 * 文件路径
	 */
	public String filePath;
	/**
	 * 上报zip文件流
	 */
	public ByteArrayOutputStream byteArrayOutputStream;
	/**
	 * 上报json实体类
	 */
	public BaseInfo info;
	/**
	 * 文件key
	 */
	public String fileKey = "applog";
	/**
	 * 文件名称
	 */
	public String fileName;
}
