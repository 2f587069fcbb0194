/*
 * Keeps one prefetch coordinator for the app. `init` builds the single instance under a lock. It
 * scans this class's own package for classes assignable to `XulDataPrefetchClient`, creates one
 * object of each and registers it, then subscribes the instance to the default message center.
 * After that, each focus-change message is delivered on the main thread, unwrapped to the focused
 * `XulView`, and handed to the inherited `onPrefetchEvent` with the focus-changed event id.
 */
package com.dalnorix.aaa.app.prefetch;

import com.dalnorix.aaa.app.CommonActivity;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.model.XulSmartDataPrefetch;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;

import java.util.Set;

public class SmartDataPrefetch extends XulSmartDataPrefetch {
	private static final String TAG = SmartDataPrefetch.class.getSimpleName();
	static SmartDataPrefetch _instance;
	/**
	 * Later calls return early, so the package is scanned and the subscriber registered only once;
	 * `synchronized` stops two concurrent first calls from creating two instances.
	 */
	public synchronized static void init() {
		if (_instance != null) {
			return;
		}
		_instance = new SmartDataPrefetch();
		_instance.registerClient();
		XulMessageCenter.getDefault().register(_instance);
	}

	@XulSubscriber(mode = XulThreadMode.MAIN, tag = CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED)
	public void onFocusChanged(CommonActivity.PageEventInfo event) {
		// An event with no focus holder, or whose holder no longer yields a view, is dropped
		// without any prefetch.
		if (event.focus == null) {
			return;
		}
		XulView xulView = event.focus.get();
		if (xulView == null) {
			return;
		}
		onPrefetchEvent(CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED, xulView);
	}

	private void registerClient() {
		Class<XulDataPrefetchClient> baseClass = XulDataPrefetchClient.class;
		XulLog.d(TAG, "autoRegister XulSmartDataPrefetch clients");
		// Only classes in the same package as the runtime class are scanned, so a client must live
		// in that package to be picked up.
		Set<String> classList = XulSystemUtil.getClassInPackage(XulApplication.getAppContext(), this.getClass().getPackage().getName());
		for (String className : classList) {
			try {
				Class curClass = Class.forName(className);
				if (!baseClass.isAssignableFrom(curClass)) {
					continue;
				}
				XulLog.d(TAG, "autoRegister ", className);
				// This needs an accessible no-argument constructor; any class that fails to load
				// or instantiate is skipped silently by the empty catch.
				XulDataPrefetchClient client = (XulDataPrefetchClient) curClass.newInstance();
				registerPrefetchClient(client);
			} catch (Exception e) {
			}
		}
	}
}
