// Stand-in for the XUL app framework's cache entry handle: key, value and the time it was stored.
package com.dalnorix.xulapp.cache;

public class XulCacheModel {
	final String _key;
	final Object _value;
	final long _putTime;

	XulCacheModel(String key, Object value, long putTime) {
		_key = key;
		_value = value;
		_putTime = putTime;
	}

	public String getKey() {
		return _key;
	}
}
