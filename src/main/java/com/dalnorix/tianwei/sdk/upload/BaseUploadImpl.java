package com.dalnorix.tianwei.sdk.upload;

import com.dalnorix.tianwei.sdk.bo.UploadInfo;

/**
 * 上传方式
 */
public abstract class BaseUploadImpl {

	/**
	 * @return 1 上传成功（删除本地缓存），2 上传失败（重新缓存后重试），其它值不做处理
	 */
	public abstract int doUpload(UploadInfo uploadInfo);
}
