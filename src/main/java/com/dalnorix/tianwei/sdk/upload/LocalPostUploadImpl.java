/*
 * Local mode of the log upload: the zip described by the upload info is only saved on the device
 * through ZipFlieTools, and the call always reports 0.
 */
package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

/**
 * 本地模式：日志zip只保存到本地缓存目录
 */
public class LocalPostUploadImpl extends BaseUploadImpl {

	@Override
	public int doUpload(UploadInfo uploadInfo) {
		ZipFlieTools.saveZipFile(uploadInfo);
		return 0;
	}
}
