// Stand-in for the XUL app framework's HTTP client filter: performs the request with
// HttpURLConnection (loopback hosts only) and answers it with the reply read into memory.
package com.dalnorix.xulapp.http;

import com.dalnorix.xul.XulWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XulHttpClientFilter extends XulHttpFilter {
	@Override
	public String name() {
		return "http client";
	}

	@Override
	public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		XulHttpResponse response = new XulHttpResponse();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(request.toString());
			if (!isLoopback(url.getHost())) {
				throw new IOException("host not reachable: " + url.getHost());
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(XulWorker.DEFAULT_CONNECT_TIMEOUT);
			conn.setReadTimeout(XulWorker.DEFAULT_READ_TIMEOUT);
			byte[] body = ctx._task._body;
			if (ctx._task._post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				if (body != null) {
					out.write(body);
				}
				out.close();
			}
			response.code = conn.getResponseCode();
			response.message = conn.getResponseMessage();
			InputStream in = response.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			response.data = in == null ? null : new ByteArrayInputStream(readAll(in));
		} catch (Exception e) {
			response.code = -1;
			response.message = String.valueOf(e);
			response.data = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		ctx.postResponse(response);
		return -1;
	}

	private static boolean isLoopback(String host) {
		return host != null && ("localhost".equals(host) || host.startsWith("127.") || "[::1]".equals(host) || "::1".equals(host));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			int len;
			while ((len = in.read(bytes)) > 0) {
				buf.write(bytes, 0, len);
			}
			return buf.toByteArray();
		} finally {
			in.close();
		}
	}
}
