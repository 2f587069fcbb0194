// Stand-in for the XUL app framework's system helpers: app version and the class names of a
// package, found on the JVM class path (directories and jars) instead of in the APK's dex.
package com.dalnorix.xulapp.utils;

import android.content.Context;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class XulSystemUtil {
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Names of the classes (nested ones included) in pkgName and its subpackages. */
	public static Set<String> getClassInPackage(Context context, String pkgName) {
		Set<String> classes = new TreeSet<String>();
		String pkgPath = pkgName.replace('.', '/');
		ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(), XulSystemUtil.class.getClassLoader()};
		for (ClassLoader loader : loaders) {
			if (loader == null) {
				continue;
			}
			try {
				Enumeration<URL> urls = loader.getResources(pkgPath);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if ("file".equals(url.getProtocol())) {
						scanDir(new File(url.toURI()), pkgName, classes);
					} else if ("jar".equals(url.getProtocol())) {
						scanJar(((JarURLConnection) url.openConnection()).getJarFile(), pkgPath, classes);
					}
				}
			} catch (Exception e) {
				XulLog.e("XulSystemUtil", e);
			}
		}
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			File file = new File(entry);
			if (file.isDirectory()) {
				scanDir(new File(file, pkgPath), pkgName, classes);
			} else if (file.isFile() && entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(file)) {
					scanJar(jar, pkgPath, classes);
				} catch (Exception e) {
					XulLog.e("XulSystemUtil", e);
				}
			}
		}
		return classes;
	}

	private static void scanDir(File dir, String pkgName, Set<String> classes) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				scanDir(f, pkgName + "." + name, classes);
			} else if (name.endsWith(".class")) {
				classes.add(pkgName + "." + name.substring(0, name.length() - 6));
			}
		}
	}

	private static void scanJar(JarFile jar, String pkgPath, Set<String> classes) {
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			String name = entries.nextElement().getName();
			if (name.startsWith(pkgPath + "/") && name.endsWith(".class")) {
				classes.add(name.substring(0, name.length() - 6).replace('/', '.'));
			}
		}
	}
}
