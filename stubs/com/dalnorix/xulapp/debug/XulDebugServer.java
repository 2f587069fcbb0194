// Stand-in for the XUL app framework's debug server: a loopback HTTP server passing each request
// to the registered command handlers in turn (404 when none handles it).
package com.dalnorix.xulapp.debug;

import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class XulDebugServer {
	private static final String TAG = "XulDebugServer";
	/** Returned by a handler that will send its response later. */
	public static final XulHttpServer.XulHttpServerResponse PENDING_RESPONSE = new XulHttpServer.XulHttpServerHandler().getResponse(null);

	private static final CopyOnWriteArrayList<IXulDebugCommandHandler> _handlers = new CopyOnWriteArrayList<IXulDebugCommandHandler>();
	private static XulHttpServer _server;

	/** Starts listening once; a port in use is only logged. */
	public static synchronized void startUp(int port) {
		if (_server != null) {
			return;
		}
		try {
			_server = new XulHttpServer(port, new XulHttpServer.XulHttpServerHandler() {
				@Override
				protected XulHttpServer.XulHttpServerResponse handleHttpRequest(String url, XulHttpServer.XulHttpServerRequest request) {
					for (IXulDebugCommandHandler handler : _handlers) {
						XulHttpServer.XulHttpServerResponse response = handler.execCommand(url, this, request);
						if (response != null) {
							return response;
						}
					}
					return null;
				}
			});
		} catch (IOException e) {
			XulLog.w(TAG, "debug server not started on port ", port, ": ", e);
		}
	}

	public static void registerCommandHandler(IXulDebugCommandHandler handler) {
		_handlers.addIfAbsent(handler);
	}
}
