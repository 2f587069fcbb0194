// Stand-in for the XUL app framework's data-service context: delivers provider results and errors
// to callbacks on the main looper, unless the page is gone or the clause was cancelled. A result that
// comes later on the main thread (an HTTP handler) reaches its callback at once, before the next
// answer is handled; one given while the provider is still being called follows the caller's exec.
package com.dalnorix.xulapp.model;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xul.XulDataNode;

public class XulDataServiceContext {
	private volatile boolean _destroyed;
	/** Provider calls (XulDataService.run) under way on the main thread. */
	static int _providerCalls;

	XulDataServiceContext() {
	}

	void destroy() {
		_destroyed = true;
	}

	public boolean isDestroyed() {
		return _destroyed;
	}

	public void deliverResult(final XulDataCallback callback, final XulDataService.Clause clause, final XulDataNode data) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (canDeliver(callback, clause)) {
					callback.onResult(clause, 0, data);
				}
			}
		});
	}

	public void deliverError(final XulDataCallback callback, final XulDataService.Clause clause) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (canDeliver(callback, clause)) {
					callback.onError(clause, clause == null ? -1 : clause.getError());
				}
			}
		});
	}

	private static void post(Runnable delivery) {
		if (Looper.myLooper() == Looper.getMainLooper() && _providerCalls == 0) {
			delivery.run();
		} else {
			new Handler(Looper.getMainLooper()).post(delivery);
		}
	}

	private boolean canDeliver(XulDataCallback callback, XulDataService.Clause clause) {
		// a sticky callback forwards to each of its callers through the callers' own contexts
		if (callback instanceof XulStickyDataCallback) {
			return true;
		}
		return !_destroyed && (clause == null || !clause.isCancelled());
	}
}
