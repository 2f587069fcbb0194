// Stand-in for the XUL app framework's plugin loader: plugin packages cannot be loaded on this
// platform, so no plugin and no plugin resource is ever found.
package com.dalnorix.xulapp.plugin;

import java.io.File;
import java.io.InputStream;

public class XulPluginManager {
	public static XulPlugin findPluginByPath(File file) {
		return null;
	}

	public static XulPlugin loadPlugin(File file) {
		return null;
	}

	public static InputStream loadPluginResource(CharSequence pluginName, String path) {
		return null;
	}
}
