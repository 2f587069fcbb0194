// Stand-in for the XUL app framework's embedded HTTP server: a JDK HttpServer bound to loopback
// that hands each request to a handler; a response is sent when the handler returns it, or later
// by the handler itself through send().
package com.dalnorix.xulapp.http;

import com.dalnorix.xulapp.utils.XulLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class XulHttpServer {
	private static final String TAG = "XulHttpServer";
	private final HttpServer _server;

	/** Listens on the loopback address; throws when the port cannot be bound. */
	public XulHttpServer(int port, final XulHttpServerHandler handler) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "XulHttpServer");
			t.setDaemon(true);
			return t;
		}));
		_server.createContext("/", exchange -> {
			XulHttpServerRequest request = new XulHttpServerRequest(exchange);
			XulHttpServerResponse response = null;
			try {
				response = handler.handleHttpRequest(exchange.getRequestURI().getRawPath(), request);
			} catch (Exception e) {
				XulLog.e(TAG, "request failed: ", e);
			}
			if (response == null) {
				handler.getResponse(request).setStatus(404).send();
			} else if (response._exchange == exchange) {
				response.send();
			}
			// any other response (the debug server's pending one) is answered later by the handler
		});
		// started from a daemon thread so that the server's own thread does not keep the VM alive
		Thread starter = new Thread(_server::start, "XulHttpServer-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static class XulHttpServerHandler {
		/** Answers a request for url (the raw path); null when not handled. */
		protected XulHttpServerResponse handleHttpRequest(String url, XulHttpServerRequest request) {
			return null;
		}

		public XulHttpServerResponse getResponse(XulHttpServerRequest request) {
			return new XulHttpServerResponse(request == null ? null : request._exchange);
		}
	}

	public static class XulHttpServerRequest {
		public Map<String, String> queries;
		final HttpExchange _exchange;

		XulHttpServerRequest(HttpExchange exchange) {
			_exchange = exchange;
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null && !query.isEmpty()) {
				queries = new LinkedHashMap<String, String>();
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					queries.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}
	}

	public static class XulHttpServerResponse {
		final HttpExchange _exchange;
		private int _status = 200;
		private String _message;
		private final LinkedHashMap<String, String> _headers = new LinkedHashMap<String, String>();
		private final ByteArrayOutputStream _body = new ByteArrayOutputStream();
		private boolean _sent;

		XulHttpServerResponse(HttpExchange exchange) {
			_exchange = exchange;
		}

		public XulHttpServerResponse setStatus(int status) {
			_status = status;
			return this;
		}

		public XulHttpServerResponse setMessage(String message) {
			_message = message;
			return this;
		}

		public XulHttpServerResponse addHeader(String key, String value) {
			_headers.put(key, value);
			return this;
		}

		public XulHttpServerResponse writeStream(InputStream stream) {
			try {
				byte[] bytes = new byte[8192];
				int len;
				while ((len = stream.read(bytes)) > 0) {
					_body.write(bytes, 0, len);
				}
			} catch (IOException e) {
				XulLog.e(TAG, "write stream failed: ", e);
			}
			return this;
		}

		public XulHttpServerResponse writeBody(String body) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			_body.write(bytes, 0, bytes.length);
			return this;
		}

		public XulHttpServerResponse cleanBody() {
			_body.reset();
			return this;
		}

		/** Sends status, headers and body once; later calls do nothing. */
		public void send() {
			synchronized (this) {
				if (_sent || _exchange == null) {
					return;
				}
				_sent = true;
			}
			try {
				for (Map.Entry<String, String> header : _headers.entrySet()) {
					_exchange.getResponseHeaders().add(header.getKey(), header.getValue());
				}
				byte[] body = _body.toByteArray();
				// HttpServer takes no reason phrase, so _message is not sent; a failed upstream
				// call (code -1) goes out as 502
				_exchange.sendResponseHeaders(_status <= 0 ? 502 : _status, body.length == 0 ? -1 : body.length);
				if (body.length > 0) {
					OutputStream out = _exchange.getResponseBody();
					out.write(body);
				}
			} catch (IOException e) {
				XulLog.e(TAG, "send failed: ", e);
			} finally {
				_exchange.close();
			}
		}
	}
}
