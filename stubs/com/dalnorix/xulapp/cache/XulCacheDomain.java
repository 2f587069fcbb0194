// Stand-in for the XUL app framework's cache domain: an in-memory key/value store, in insertion
// order, whose entries expire after the domain's lifetime.
package com.dalnorix.xulapp.cache;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class XulCacheDomain {
	private long _lifeTime;
	private final LinkedHashMap<String, XulCacheModel> _entries = new LinkedHashMap<String, XulCacheModel>();

	/** Lifetime of entries in ms, counted from when each was stored; 0 or less never expires. */
	public synchronized void setLifeTime(long lifeTime) {
		_lifeTime = lifeTime;
	}

	public synchronized boolean put(String key, Object value) {
		_entries.put(key, new XulCacheModel(key, value, System.currentTimeMillis()));
		return true;
	}

	private synchronized Object load(XulCacheModel model) {
		if (model == null) {
			return null;
		}
		if (_lifeTime > 0 && System.currentTimeMillis() - model._putTime > _lifeTime) {
			_entries.remove(model._key, model);
			return null;
		}
		return model._value;
	}

	public synchronized Object getAsObject(String key) {
		return load(_entries.get(key));
	}

	public Object getAsObject(XulCacheModel model) {
		return load(model);
	}

	public String getAsString(String key) {
		Object value = getAsObject(key);
		if (value instanceof byte[]) {
			return new String((byte[]) value, StandardCharsets.UTF_8);
		}
		return value == null ? null : value.toString();
	}

	public byte[] getAsBinary(String key) {
		Object value = getAsObject(key);
		if (value == null || value instanceof byte[]) {
			return (byte[]) value;
		}
		return value.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The stored JSONObject, Map or JSON text as a JSONObject; null when absent or not JSON. */
	public JSONObject getAsJSONObject(XulCacheModel model) {
		Object value = load(model);
		try {
			if (value == null || value instanceof JSONObject) {
				return (JSONObject) value;
			}
			if (value instanceof Map) {
				return new JSONObject((Map) value);
			}
			if (value instanceof byte[]) {
				return new JSONObject(new String((byte[]) value, StandardCharsets.UTF_8));
			}
			return new JSONObject(value.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/** Live entries in insertion order. */
	public synchronized Collection<XulCacheModel> getAllCaches() {
		ArrayList<XulCacheModel> result = new ArrayList<XulCacheModel>();
		for (Iterator<XulCacheModel> it = _entries.values().iterator(); it.hasNext(); ) {
			XulCacheModel model = it.next();
			if (_lifeTime > 0 && System.currentTimeMillis() - model._putTime > _lifeTime) {
				it.remove();
			} else {
				result.add(model);
			}
		}
		return result;
	}

	public synchronized void remove(String key) {
		_entries.remove(key);
	}

	/** Removes the entry only while it still holds this model's value. */
	public synchronized void remove(XulCacheModel model) {
		_entries.remove(model._key, model);
	}

	public synchronized void clear() {
		_entries.clear();
	}
}
