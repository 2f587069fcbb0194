// Stand-in for the XUL app framework's page activity: creates the page behavior and the page's
// render context from the intent, and forwards lifecycle, keys, actions and external views.
package com.dalnorix.xulapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;

import java.io.FileInputStream;
import java.io.InputStream;

public class XulBaseActivity extends Activity implements XulPresenter {
	protected XulUiBehavior _xulBehavior;
	private XulRenderContext _xulRenderContext;
	private FrameLayout _xulRenderContextView;
	private String _curPageId;

	private final XulRenderContext.IXulRenderHandler _renderHandler = new XulRenderContext.IXulRenderHandler() {
		@Override
		public void uiRun(Runnable runnable, int delay) {
			new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
		}

		@Override
		public void uiRun(Runnable runnable) {
			new Handler(Looper.getMainLooper()).post(runnable);
		}

		@Override
		public void invalidate(Rect rect) {
		}

		@Override
		public void onRenderIsReady() {
			renderIsReady();
		}

		@Override
		public InputStream getAssets(XulWorker.DownloadItem item, String path) {
			XulApplication app = XulApplication.getAppInstance();
			return app == null ? null : app.xulGetAssets(path);
		}

		@Override
		public InputStream getSdcardData(XulWorker.DownloadItem item, String path) {
			try {
				return new FileInputStream(path);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public InputStream getAppData(XulWorker.DownloadItem item, String path) {
			XulApplication app = XulApplication.getAppInstance();
			return app == null ? null : app.xulGetAppData(path);
		}

		@Override
		public String resolve(XulWorker.DownloadItem item, String path) {
			XulApplication app = XulApplication.getAppInstance();
			return app == null ? path : app.xulResolvePath(item, path);
		}

		@Override
		public IXulExternalView createExternalView(String cls, int x, int y, int w, int h, XulView view) {
			return xulCreateExternalView(cls, x, y, w, h, view);
		}

		@Override
		public void onRenderEvent(int eventId, int param1, int param2, Object msg) {
		}

		@Override
		public void onDoAction(XulView view, String action, String type, String command, Object userdata) {
			if (_xulBehavior != null) {
				_xulBehavior.xulDoAction(view, action, type, command, userdata);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_xulRenderContextView = new FrameLayout(this);
		Intent intent = getIntent();
		xulOnInitXulBehavior(intent == null ? null : intent.getStringExtra("xul_page_behavior"));
		xulLoadLayoutFile(intent == null ? null : intent.getStringExtra("xul_layout_file"));
		xulCreatePage(intent == null ? null : intent.getStringExtra("xul_page_id"));
	}

	protected void xulOnInitXulBehavior(String behaviorName) {
		if (!TextUtils.isEmpty(behaviorName)) {
			_xulBehavior = XulBehaviorManager.createBehavior(behaviorName, this);
		}
	}

	public void xulLoadLayoutFile(String layoutFile) {
		XulApplication app = XulApplication.getAppInstance();
		if (!TextUtils.isEmpty(layoutFile) && app != null) {
			app.xulLoadLayouts(layoutFile);
		}
	}

	protected void xulCreatePage(String pageId) {
		_curPageId = pageId;
		_xulRenderContext = XulManager.createXulRender(pageId, _renderHandler);
		XulUiBehavior behavior = _xulBehavior;
		if (behavior == null) {
			setContentView(_xulRenderContextView);
			return;
		}
		// the behavior takes its render context from this presenter on first request
		behavior.xulGetRenderContext();
		View contentView = behavior.initRenderContextView(_xulRenderContextView);
		setContentView(contentView == null ? _xulRenderContextView : contentView);
		XulMessageCenter.getDefault().register(behavior);
		behavior.xulOnRenderCreated();
		if (_xulRenderContext == null) {
			// no such page: nothing will report it ready, so the behavior is told here
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					renderIsReady();
				}
			});
		}
	}

	/** The page is ready (reported by the render context, posted after xulCreatePage). */
	private void renderIsReady() {
		if (_xulBehavior != null && xulIsAlive()) {
			_xulBehavior.xulOnRenderIsReady();
		}
	}

	public IXulExternalView xulCreateExternalView(String cls, int x, int y, int w, int h, XulView view) {
		return _xulBehavior == null ? null : _xulBehavior.xulCreateExternalView(cls, x, y, w, h, view);
	}

	public String xulGetIntentPageId() {
		Intent intent = getIntent();
		return intent == null ? null : intent.getStringExtra("xul_page_id");
	}

	public XulRenderContext xulGetRenderContext() {
		return _xulRenderContext;
	}

	public FrameLayout xulGetRenderContextView() {
		return _xulRenderContextView;
	}

	@Override
	public Context xulGetContext() {
		return this;
	}

	@Override
	public Bundle xulGetBehaviorParams() {
		Intent intent = getIntent();
		return intent == null ? null : intent.getBundleExtra("xul_behavior_params");
	}

	@Override
	public void xulDestroy() {
		finish();
	}

	@Override
	public boolean xulIsAlive() {
		return !isFinishing() && !isDestroyed();
	}

	@Override
	public String xulGetCurPageId() {
		return _curPageId;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (_xulRenderContext != null) {
			_xulRenderContext.suspend(false);
		}
		if (_xulBehavior != null) {
			_xulBehavior.xulOnStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnStop();
		}
		if (_xulRenderContext != null) {
			_xulRenderContext.suspend(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnDestroy();
			XulMessageCenter.getDefault().unregister(_xulBehavior);
		}
		if (_xulRenderContext != null) {
			_xulRenderContext.destroy();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (_xulBehavior != null) {
			if (_xulBehavior.xulOnDispatchKeyEvent(event)) {
				return true;
			}
		} else if (_xulRenderContext != null && _xulRenderContext.onKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		if (_xulBehavior != null && _xulBehavior.xulOnBackPressed()) {
			return;
		}
		finish();
	}
}
