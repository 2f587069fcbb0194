// Stand-in for the XUL app framework's data-service exception.
package com.dalnorix.xulapp.model;

public class XulDataException extends Exception {
	public XulDataException(String message) {
		super(message);
	}
}
