// Stand-in for the XUL app framework's data operation: a provider's pending work for one clause.
package com.dalnorix.xulapp.model;

public class XulDataOperation {
	/** Subclasses start their work here; the base does nothing. */
	public boolean exec(XulDataCallback callback) throws XulDataException {
		return true;
	}

	public boolean cancel() {
		return false;
	}
}
