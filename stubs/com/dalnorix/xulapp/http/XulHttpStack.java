// Stand-in for the XUL app framework's HTTP stack: tasks run through the registered filter chain
// on a background executor (requests from the last filter to the first, replies back the other
// way) and their handlers are called on the main looper.
package com.dalnorix.xulapp.http;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XulHttpStack {
	private static final String TAG = "XulHttpStack";
	private static volatile XulHttpFilter[] _filters = new XulHttpFilter[0];
	private static final ExecutorService _executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "XulHttpStack");
		t.setDaemon(true);
		return t;
	});

	public interface XulHttpResponseHandler {
		int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response);
	}

	/** Creates one filter of each class (public no-arg constructors), index 0 first. */
	public static void initFilters(Class[] filterClasses) {
		ArrayList<XulHttpFilter> filters = new ArrayList<XulHttpFilter>();
		for (Class cls : filterClasses) {
			try {
				filters.add((XulHttpFilter) cls.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				XulLog.e(TAG, "filter not created: ", cls, " ", e);
			}
		}
		_filters = filters.toArray(new XulHttpFilter[filters.size()]);
	}

	public static XulHttpTask newTask(String path) {
		XulHttpRequest request = new XulHttpRequest();
		request.path = path;
		return new XulHttpTask(request);
	}

	/** host may carry a port ("127.0.0.1:7778"). */
	public static XulHttpTask newTask(String host, String path) {
		XulHttpRequest request = new XulHttpRequest();
		request.schema = "http";
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(']', colon) < 0) {
			request.host = host.substring(0, colon);
			request.port = Integer.parseInt(host.substring(colon + 1));
		} else {
			request.host = host;
		}
		request.path = path;
		return new XulHttpTask(request);
	}

	public static class XulHttpTask {
		final XulHttpRequest _request;
		byte[] _body;
		boolean _post;
		private volatile boolean _cancelled;

		XulHttpTask(XulHttpRequest request) {
			_request = request;
		}

		public XulHttpTask addQuery(String key, String value) {
			_request.addQueryString(key, value);
			return this;
		}

		public XulHttpTask addQuery(String key, int value) {
			return addQuery(key, String.valueOf(value));
		}

		public XulHttpTask setBody(byte[] body) {
			_body = body;
			return this;
		}

		public XulHttpTask get(XulHttpResponseHandler handler) {
			_post = false;
			start(handler);
			return this;
		}

		public XulHttpTask post(XulHttpResponseHandler handler) {
			_post = true;
			start(handler);
			return this;
		}

		/** The handler of a cancelled task is not called. */
		public void cancel() {
			_cancelled = true;
		}

		private void start(final XulHttpResponseHandler handler) {
			final XulHttpFilter[] filters = _filters;
			final XulHttpCtx ctx = new XulHttpCtx(this);
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					final XulHttpResponse response = ctx.runChain(filters);
					final XulHttpRequest request = ctx._finalRequest;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (!_cancelled && handler != null) {
								handler.onResult(XulHttpTask.this, request, response);
							}
						}
					});
				}
			});
		}
	}

	public static class XulHttpCtx {
		final XulHttpTask _task;
		private final XulHttpRequest _initialRequest;
		private XulHttpRequest _request;
		private XulHttpResponse _response;
		XulHttpRequest _finalRequest;

		XulHttpCtx(XulHttpTask task) {
			_task = task;
			_initialRequest = task._request;
			_request = task._request.makeClone();
		}

		public XulHttpRequest getInitialRequest() {
			return _initialRequest;
		}

		public XulHttpRequest getRequest() {
			return _request;
		}

		public void replaceRequest(XulHttpRequest request) {
			_request = request;
		}

		public void postResponse(XulHttpResponse response) {
			_response = response;
		}

		XulHttpResponse runChain(XulHttpFilter[] filters) {
			// the request each filter saw, so that it sees the same one again with the reply
			XulHttpRequest[] seen = new XulHttpRequest[filters.length];
			int idx = filters.length - 1;
			for (; idx >= 0; --idx) {
				seen[idx] = _request;
				int ret;
				try {
					ret = filters[idx].doRequest(this, _request);
				} catch (Exception e) {
					XulLog.e(TAG, "filter ", filters[idx].name(), " failed: ", e);
					ret = 0;
				}
				if (ret < 0 || _response != null) {
					break;
				}
			}
			_finalRequest = _request;
			if (_response == null) {
				_response = new XulHttpResponse();
				_response.code = -1;
				_response.message = "no response";
			}
			for (int i = idx + 1; i < filters.length; ++i) {
				_request = seen[i];
				try {
					filters[i].handleResponse(this, _response);
				} catch (Exception e) {
					XulLog.e(TAG, "filter ", filters[i].name(), " failed: ", e);
				}
			}
			return _response;
		}
	}
}
