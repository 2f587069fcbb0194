// Stand-in for the XUL app framework's HTTP task barrier: counts wrapped tasks and runs onOk or
// onError each time all of them have answered.
package com.dalnorix.xulapp.http;

public class XulHttpTaskBarrier {
	private int _pending;
	private int _errors;
	private Runnable _onOk;
	private Runnable _onError;

	public XulHttpTaskBarrier onOk(Runnable runnable) {
		_onOk = runnable;
		return this;
	}

	public XulHttpTaskBarrier onError(Runnable runnable) {
		_onError = runnable;
		return this;
	}

	/** The reply counts as an error when its code is not 200 once handler has run. */
	public XulHttpStack.XulHttpResponseHandler wrap(final XulHttpStack.XulHttpResponseHandler handler) {
		synchronized (this) {
			++_pending;
		}
		return new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				int ret = 0;
				try {
					if (handler != null) {
						ret = handler.onResult(task, request, response);
					}
				} finally {
					Runnable done = null;
					synchronized (XulHttpTaskBarrier.this) {
						if (response == null || response.code != 200) {
							++_errors;
						}
						if (--_pending == 0) {
							done = _errors == 0 ? _onOk : _onError;
						}
					}
					if (done != null) {
						done.run();
					}
				}
				return ret;
			}
		};
	}

	public synchronized void resetErrorCountter() {
		_errors = 0;
	}
}
