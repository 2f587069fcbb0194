// Stand-in for the XUL app framework's delivery modes: MAIN runs a subscriber on the main looper,
// ASYNC on a background thread.
package com.dalnorix.xulapp.message;

public enum XulThreadMode {
	MAIN,
	ASYNC
}
