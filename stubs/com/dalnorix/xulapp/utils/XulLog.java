// Stand-in for the XUL app framework's logger: formats its arguments and hands them to
// android.util.Log.
package com.dalnorix.xulapp.utils;

import android.util.Log;

public class XulLog {
	public enum LogType {
		DEBUG
	}

	private static volatile boolean _allowLog = true;
	private static volatile LogType _logLevel = LogType.DEBUG;

	public static void setAllowLog(boolean allow) {
		_allowLog = allow;
	}

	public static void setLogLevel(LogType level) {
		_logLevel = level;
	}

	public static void d(String tag, Object... args) {
		log(Log.DEBUG, tag, args);
	}

	public static void i(String tag, Object... args) {
		log(Log.INFO, tag, args);
	}

	public static void w(String tag, Object... args) {
		log(Log.WARN, tag, args);
	}

	public static void e(String tag, Object... args) {
		log(Log.ERROR, tag, args);
	}

	/** A first argument holding "%s" is a format for the rest; otherwise all arguments are joined. */
	private static void log(int priority, String tag, Object... args) {
		if (!_allowLog || args == null) {
			return;
		}
		String msg = null;
		if (args.length > 1 && args[0] instanceof String && ((String) args[0]).contains("%s")) {
			try {
				Object[] rest = new Object[args.length - 1];
				System.arraycopy(args, 1, rest, 0, rest.length);
				msg = String.format((String) args[0], rest);
			} catch (Exception e) {
				msg = null;
			}
		}
		if (msg == null) {
			StringBuilder sb = new StringBuilder();
			for (Object arg : args) {
				sb.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
			}
			msg = sb.toString();
		}
		Log.println(priority, tag, msg);
	}
}
