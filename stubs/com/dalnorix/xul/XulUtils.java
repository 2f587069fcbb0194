// Stand-in for the XUL engine's static helpers: lenient number parsing, MD5, join, clock and
// geometry helpers (the blur filter draws nothing here).
package com.dalnorix.xul;

import android.graphics.Rect;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class XulUtils {
	public static String calMD5(String str) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5) {
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static int calRectWidth(Rect rect) {
		return rect.right - rect.left;
	}

	public static int calRectHeight(Rect rect) {
		return rect.bottom - rect.top;
	}

	public static void doBlurOnBuffer(ByteBuffer buffer, int width, int height, int radius) {
	}

	public static String join(String sep, String... parts) {
		return String.join(sep, parts);
	}

	public static int roundToInt(double val) {
		return (int) Math.round(val);
	}

	/** Monotonic milliseconds for measuring elapsed time. */
	public static long timestamp() {
		return SystemClock.elapsedRealtime();
	}

	public static double tryParseDouble(String str, double defVal) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return defVal;
		}
	}

	public static float tryParseFloat(String str, float defVal) {
		try {
			return Float.parseFloat(str.trim());
		} catch (Exception e) {
			return defVal;
		}
	}

	/** Hex colour/number such as "ff5c5b5b", "#ff5c5b5b" or "0xff5c5b5b". */
	public static long tryParseHex(String str, long defVal) {
		try {
			String s = str.trim();
			if (s.startsWith("#")) {
				s = s.substring(1);
			} else if (s.startsWith("0x") || s.startsWith("0X")) {
				s = s.substring(2);
			}
			return Long.parseLong(s, 16);
		} catch (Exception e) {
			return defVal;
		}
	}

	public static int tryParseInt(String str) {
		return tryParseInt(str, 0);
	}

	public static int tryParseInt(String str, int defVal) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defVal;
		}
	}

	public static long tryParseLong(String str) {
		return tryParseLong(str, 0);
	}

	public static long tryParseLong(String str, long defVal) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return defVal;
		}
	}
}
