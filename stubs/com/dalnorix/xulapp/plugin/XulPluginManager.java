// Stand-in for the XUL app framework's plugin loader. A plugin package is a zip file. This
// platform cannot load the dex code a package carries, so the package's entry "plugin.properties"
// names (key "class") the plugin class, which must already be on the class path; the package's
// other entries are the plugin's resources, served for "plugin/<plugin name>/<entry>".
package com.dalnorix.xulapp.plugin;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XulPluginManager {
	private static final String TAG = "XulPluginManager";
	private static final HashMap<String, XulPlugin> _pluginsByPath = new HashMap<String, XulPlugin>();
	private static final HashMap<String, File> _packagesByName = new HashMap<String, File>();

	/** The plugin already loaded from this package file, or null. */
	public static synchronized XulPlugin findPluginByPath(File file) {
		return file == null ? null : _pluginsByPath.get(file.getAbsolutePath());
	}

	/** Loads the plugin a package file names; null when the file is no plugin package. */
	public static synchronized XulPlugin loadPlugin(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry("plugin.properties");
			if (entry == null) {
				XulLog.w(TAG, "no plugin.properties in ", file);
				return null;
			}
			Properties props = new Properties();
			try (InputStream in = zip.getInputStream(entry)) {
				props.load(in);
			}
			XulPlugin plugin = (XulPlugin) Class.forName(props.getProperty("class", "")).getDeclaredConstructor().newInstance();
			_pluginsByPath.put(file.getAbsolutePath(), plugin);
			_packagesByName.put(plugin.getName(), file);
			return plugin;
		} catch (Exception e) {
			XulLog.e(TAG, "plugin not loaded from ", file, ": ", e);
			return null;
		}
	}

	/** The resource "plugin/<pluginName>/<entry>" of a loaded plugin, or null. */
	public static InputStream loadPluginResource(CharSequence pluginName, String path) {
		File file;
		synchronized (XulPluginManager.class) {
			file = _packagesByName.get(String.valueOf(pluginName));
		}
		String prefix = "plugin/" + pluginName + "/";
		if (file == null || path == null || !path.startsWith(prefix)) {
			return null;
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(path.substring(prefix.length()));
			if (entry == null) {
				return null;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return new ByteArrayInputStream(in.readAllBytes());
			}
		} catch (Exception e) {
			XulLog.e(TAG, "plugin resource not read: ", path, ": ", e);
			return null;
		}
	}
}
