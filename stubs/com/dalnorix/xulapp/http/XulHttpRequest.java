// Stand-in for the XUL app framework's HTTP request: URL parts and ordered query strings;
// toString gives the full URL.
package com.dalnorix.xulapp.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class XulHttpRequest {
	public String schema;
	public String host;
	public int port = -1;
	public String path;
	public LinkedHashMap<String, String> queries = new LinkedHashMap<String, String>();

	/** Sets key to value; an existing key keeps its place. */
	public XulHttpRequest addQueryString(String key, String value) {
		if (queries == null) {
			queries = new LinkedHashMap<String, String>();
		}
		queries.put(key, value);
		return this;
	}

	public String getQueryString(String key) {
		return queries == null ? null : queries.get(key);
	}

	public boolean hasQueryKey(String key) {
		return queries != null && queries.containsKey(key);
	}

	public XulHttpRequest removeQueryString(String key) {
		if (queries != null) {
			queries.remove(key);
		}
		return this;
	}

	public XulHttpRequest makeClone() {
		XulHttpRequest clone = makeCloneNoQueryString();
		clone.queries = queries == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(queries);
		return clone;
	}

	public XulHttpRequest makeCloneNoQueryString() {
		XulHttpRequest clone = new XulHttpRequest();
		clone.schema = schema;
		clone.host = host;
		clone.port = port;
		clone.path = path;
		return clone;
	}

	/** "schema://host[:port]/path?k=v&..." (without a host: path and query only). */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (host != null && !host.isEmpty()) {
			sb.append(schema == null || schema.isEmpty() ? "http" : schema).append("://").append(host);
			if (port > 0) {
				sb.append(':').append(port);
			}
			if (path == null || !path.startsWith("/")) {
				sb.append('/');
			}
		}
		if (path != null) {
			sb.append(path);
		}
		if (queries != null && !queries.isEmpty()) {
			char sep = path != null && path.indexOf('?') >= 0 ? '&' : '?';
			for (Map.Entry<String, String> entry : queries.entrySet()) {
				sb.append(sep).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
				sep = '&';
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
