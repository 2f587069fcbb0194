// Stand-in for the XUL app framework's plugin base.
package com.dalnorix.xulapp.plugin;

public class XulPlugin {
	public String getName() {
		return getClass().getSimpleName();
	}
}
