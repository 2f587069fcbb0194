/*
 * Uploads one UploadInfo as a multipart/form-data POST: every String field from getFields becomes
 * a text part, and the zipped log bytes follow as one file part named by fileKey and fileName. The
 * HTTP status becomes the BaseUploadImpl result code, and the connection is always disconnected.
 */
package com.dalnorix.tianwei.sdk.upload;

import android.util.Log;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 实时上传：以 multipart/form-data 把日志zip和上报字段 POST 到 Logger.reportUrl
 */
public class HttpPostUploadImpl extends BaseUploadImpl {

	private static final String TAG = "logger.HttpPostUpload";

	@Override
	public int doUpload(UploadInfo uploadInfo) {
		if (uploadInfo == null || uploadInfo.byteArrayOutputStream == null) {
			// 0 means neither success nor failure, so a missing info or payload is dropped without
			// a retry.
			return 0;
		}
		// A dashless random UUID gives a boundary unlikely to appear inside the zip bytes.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(Logger.reportUrl).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			for (Map.Entry<String, String> entry : getFields(uploadInfo.info).entrySet()) {
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
						+ entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + uploadInfo.fileKey + "\"; filename=\"" + uploadInfo.fileName + "\"\r\n"
					+ "Content-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
			out.write(uploadInfo.byteArrayOutputStream.toByteArray());
			// The closing delimiter carries the trailing "--" that ends the multipart body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = connection.getResponseCode();
			Log.d(TAG, "upload " + uploadInfo.fileName + " code:" + code);
			// Only 200 counts as success; any other status, including other 2xx codes, returns 2
			// for a retry.
			return code == 200 ? 1 : 2;
		} catch (IOException e) {
			Log.e(TAG, "upload failed: " + e);
			return 2;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The String fields of the info and its superclasses, including the static device and user
	 * fields of BaseInfo, which serialization leaves out. Null values are skipped.
	 */
	private static Map<String, String> getFields(BaseInfo info) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// With a null info the walk starts at BaseInfo and keeps only static fields, since there
		// is no instance to read.
		for (Class<?> cls = info == null ? BaseInfo.class : info.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (field.getType() != String.class || fields.containsKey(field.getName())
						|| (info == null && !Modifier.isStatic(field.getModifiers()))) {
					continue;
				}
				try {
					field.setAccessible(true);
					// Static fields are read with a null target. LinkedHashMap keeps subclass
					// fields first, and a name already taken is not overwritten by a superclass
					// field.
					Object value = field.get(Modifier.isStatic(field.getModifiers()) ? null : info);
					if (value != null) {
						fields.put(field.getName(), value.toString());
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return fields;
	}
}
