// Stand-in for the XUL app framework's debug command handler: answers a debug-server request,
// returns null when it does not handle it, or XulDebugServer.PENDING_RESPONSE to answer later.
package com.dalnorix.xulapp.debug;

import com.dalnorix.xulapp.http.XulHttpServer;

public interface IXulDebugCommandHandler {
	XulHttpServer.XulHttpServerResponse execCommand(String url, XulHttpServer.XulHttpServerHandler serverHandler, XulHttpServer.XulHttpServerRequest request);
}
