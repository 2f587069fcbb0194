// Stand-in for the XUL app framework's application base: keeps the static instance, runs the
// start-up hooks in order and serves assets, app data and layouts to the XUL engine.
package com.dalnorix.xulapp;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;

public class XulApplication extends Application {
	private static final String TAG = "XulApplication";
	private static final String ASSETS_PREFIX = "file:///.assets/";
	protected static long CACHE_LIFETIME = 7L * 24 * 3600 * 1000;
	private static XulApplication _instance;

	protected XulCacheDomain _xulCacheDomain;

	public XulApplication() {
		_instance = this;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		_instance = this;
	}

	public static Context getAppContext() {
		return _instance;
	}

	public static XulApplication getAppInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initCacheCenter();
		onLoadXul();
		onRegisterXulBehaviors();
	}

	protected void initCacheCenter() {
	}

	public void onLoadXul() {
	}

	public void onRegisterXulBehaviors() {
	}

	/** Parses a layout file from the assets into the XUL engine; a missing file is only logged. */
	public void xulLoadLayouts(String path) {
		InputStream stream = xulGetAssets(path);
		if (stream == null) {
			XulLog.w(TAG, "layout not found: ", path);
			return;
		}
		try {
			XulManager.loadXul(stream, path);
		} catch (Exception e) {
			XulLog.e(TAG, "load layout failed: ", path, " ", e);
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	public String xulResolvePath(XulWorker.DownloadItem item, String path) {
		return path;
	}

	public Bitmap xulPreprocessImage(XulWorker.DrawableItem item, Bitmap bitmap) {
		return bitmap;
	}

	public InputStream xulGetAppData(String path) {
		if ("language/version_default".equals(path)) {
			return xulGetAssets("lang/zh_CN/version_default.xml");
		}
		return null;
	}

	/** Opens an asset by "file:///.assets/x" or "x"; null when it does not exist. */
	public InputStream xulGetAssets(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith(ASSETS_PREFIX)) {
			path = path.substring(ASSETS_PREFIX.length());
		}
		try {
			return getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}

	public void postToMainLooper(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void postDelayToMainLooper(Runnable runnable, long delay) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
	}
}
