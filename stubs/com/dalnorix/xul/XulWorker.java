// Stand-in for the XUL engine's loader: synchronous loadData for app data, assets and loopback
// http(s) URLs; the drawable cache is not kept (its calls do nothing).
package com.dalnorix.xul;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xulapp.XulApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XulWorker {
	public static int DEFAULT_CONNECT_TIMEOUT = 15000;
	public static int DEFAULT_READ_TIMEOUT = 30000;

	public static class DownloadItem {
		public String url;
	}

	public static class DrawableItem extends DownloadItem {
		public int width;
		public int height;
		public int target_width;
		public int target_height;
	}

	/**
	 * "file:///.app/p" comes from the application's xulGetAppData(p), "file:///.assets/p" from its
	 * xulGetAssets(url), http(s) from a loopback server; anything else gives null.
	 */
	public static InputStream loadData(String url) {
		if (url == null) {
			return null;
		}
		XulApplication app = XulApplication.getAppInstance();
		if (url.startsWith("file:///.app/")) {
			return app == null ? null : app.xulGetAppData(url.substring("file:///.app/".length()));
		}
		if (url.startsWith("file:///.assets/")) {
			return app == null ? null : app.xulGetAssets(url);
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				URL u = new URL(url);
				String host = u.getHost();
				// Only loopback hosts are contacted.
				if (!"localhost".equals(host) && !host.startsWith("127.") && !"[::1]".equals(host) && !"::1".equals(host)) {
					return null;
				}
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
				conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				return conn.getInputStream();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static void removeDrawableCachePermanently(String url) {
	}

	public static void addDrawableToCache(String url, XulDrawable drawable, int lifetime) {
	}
}
