// Stand-in for the XUL app framework's pull-collection exception: an error code and a message.
package com.dalnorix.xulapp.model.utils;

public class XulPullCollectionException extends Exception {
	final int _code;

	public XulPullCollectionException(int code, String message) {
		super(message);
		_code = code;
	}
}
