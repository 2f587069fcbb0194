// Stand-in for the XUL app framework's HTTP response: status code, message and body stream.
package com.dalnorix.xulapp.http;

import java.io.InputStream;

public class XulHttpResponse {
	public int code;
	public String message;
	public InputStream data;

	@Override
	public String toString() {
		return "XulHttpResponse{code=" + code + ", message=" + message + "}";
	}
}
