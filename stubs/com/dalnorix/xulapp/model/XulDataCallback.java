// Stand-in for the XUL app framework's data-service callback: empty result and error hooks.
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;

public class XulDataCallback {
	public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
	}

	public void onError(XulDataService.Clause clause, int code) {
	}
}
