// Stand-in for the XUL app framework's paged data source; the base pulls by running exec.
package com.dalnorix.xulapp.model;

public class XulPullDataCollection extends XulDataOperation {
	/** Fetches the next page for callback; false when nothing can be pulled. */
	public boolean pull(XulDataCallback callback) {
		try {
			return exec(callback);
		} catch (XulDataException e) {
			return false;
		}
	}

	public boolean reset() {
		return true;
	}

	public boolean reset(int pageIdx) {
		return true;
	}

	public int pageSize() {
		return 0;
	}
}
