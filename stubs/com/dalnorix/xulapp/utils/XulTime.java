// Stand-in for the XUL app framework's clock: server-synchronised time and the app's time zone.
package com.dalnorix.xulapp.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class XulTime {
	private static volatile long _offset;
	private static volatile TimeZone _timeZone = TimeZone.getDefault();

	public static long currentTimeMillis() {
		return System.currentTimeMillis() + _offset;
	}

	/** Sets the clock to serverTime plus half the round trip; false when the input is unusable. */
	public static boolean syncTime(long serverTime, long roundTrip) {
		if (serverTime <= 0 || roundTrip < 0) {
			return false;
		}
		_offset = serverTime + roundTrip / 2 - System.currentTimeMillis();
		return true;
	}

	/** offset in hours from GMT, e.g. 8 for GMT+8. */
	public static void setTimeZoneOffset(int offset) {
		_timeZone = TimeZone.getTimeZone(String.format("GMT%+d", offset));
	}

	public static TimeZone getTimeZone() {
		return _timeZone;
	}

	public static boolean isSameDate(long t1, long t2) {
		Calendar c1 = Calendar.getInstance(_timeZone);
		c1.setTimeInMillis(t1);
		Calendar c2 = Calendar.getInstance(_timeZone);
		c2.setTimeInMillis(t2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
