// Stand-in for the XUL app framework's HTTP filter base: a link of the request chain; 0 lets the
// chain go on, -1 (after ctx.postResponse) answers the request here.
package com.dalnorix.xulapp.http;

public class XulHttpFilter {
	public String name() {
		return getClass().getSimpleName();
	}

	public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		return 0;
	}

	public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
		return 0;
	}
}
