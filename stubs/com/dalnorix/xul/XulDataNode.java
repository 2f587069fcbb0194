// Stand-in for the XUL engine's data tree: an ordered node tree with attributes, built from XML or
// JSON and written back as XML.
package com.dalnorix.xul;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dalnorix.xul.Utils.XulQuery;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

public class XulDataNode {
	private String _name;
	private String _value;
	private LinkedHashMap<String, XulDataNode> _attrs;
	private XulDataNode _parent;
	private XulDataNode _prev;
	private XulDataNode _next;
	private XulDataNode _firstChild;
	private XulDataNode _lastChild;
	private int _childNum;

	private XulDataNode(String name, String value) {
		_name = name;
		_value = value;
	}

	public static XulDataNode obtainDataNode(String name) {
		return new XulDataNode(name, null);
	}

	public static XulDataNode obtainDataNode(String name, String value) {
		return new XulDataNode(name, value);
	}

	/** Parses XML and returns the root element, or null for a null stream or bad XML. */
	public static XulDataNode build(InputStream stream) {
		if (stream == null) {
			return null;
		}
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, null);
			ArrayDeque<XulDataNode> stack = new ArrayDeque<XulDataNode>();
			ArrayDeque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
			XulDataNode root = null;
			for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG) {
					XulDataNode node = obtainDataNode(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					if (stack.isEmpty()) {
						root = node;
					} else {
						stack.peek().appendChild(node);
					}
					stack.push(node);
					texts.push(new StringBuilder());
				} else if (ev == XmlPullParser.TEXT && !texts.isEmpty()) {
					texts.peek().append(parser.getText());
				} else if (ev == XmlPullParser.END_TAG) {
					XulDataNode node = stack.pop();
					String text = texts.pop().toString();
					if (text.trim().length() == 0) {
						text = node.hasChild() ? null : "";
					}
					node._value = text;
				}
			}
			return root;
		} catch (Exception e) {
			return null;
		}
	}

	/** XML text (starting with '<') is parsed; any other string names a new empty node. */
	public static XulDataNode build(String data) {
		if (data == null) {
			return null;
		}
		if (data.trim().startsWith("<")) {
			return build(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
		}
		return obtainDataNode(data);
	}

	/**
	 * Maps JSON to a tree under a node "root": scalar members become attributes, object members
	 * child nodes named by key, array members child nodes named by key holding one "item" per element.
	 */
	public static XulDataNode buildFromJson(InputStream stream) {
		if (stream == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = stream.read(buf)) > 0; ) {
				bos.write(buf, 0, n);
			}
		} catch (IOException e) {
			return null;
		}
		Object json = JSON.parse(new String(bos.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
		XulDataNode root = obtainDataNode("root");
		fillFromJson(root, json);
		return root;
	}

	private static void fillFromJson(XulDataNode node, Object json) {
		if (json instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
				Object v = e.getValue();
				if (v instanceof JSONObject || v instanceof JSONArray) {
					fillFromJson(node.appendChild(e.getKey()), v);
				} else {
					node.setAttribute(e.getKey(), jsonScalar(v));
				}
			}
		} else if (json instanceof JSONArray) {
			for (Object v : (JSONArray) json) {
				XulDataNode item = node.appendChild("item");
				if (v instanceof JSONObject || v instanceof JSONArray) {
					fillFromJson(item, v);
				} else {
					item.setValue(jsonScalar(v));
				}
			}
		} else {
			node.setValue(jsonScalar(json));
		}
	}

	private static String jsonScalar(Object v) {
		if (v == null) {
			return null;
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	/** Writes node (attributes, text, children) to a serializer whose document is already started. */
	public static void dumpXulDataNode(XulDataNode node, XmlSerializer serializer) throws IOException {
		serializer.startTag(null, node._name);
		if (node._attrs != null) {
			for (XulDataNode attr : node._attrs.values()) {
				serializer.attribute(null, attr._name, attr._value == null ? "" : attr._value);
			}
		}
		if (node._value != null) {
			serializer.text(node._value);
		}
		for (XulDataNode child = node._firstChild; child != null; child = child._next) {
			dumpXulDataNode(child, serializer);
		}
		serializer.endTag(null, node._name);
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	public XulDataNode setValue(String value) {
		_value = value;
		return this;
	}

	public XulDataNode appendChild(String name) {
		return appendChild(obtainDataNode(name));
	}

	public XulDataNode appendChild(String name, String value) {
		return appendChild(obtainDataNode(name, value));
	}

	public XulDataNode appendChild(XulDataNode child) {
		if (child._parent != null) {
			child._parent.removeChild(child);
		}
		child._parent = this;
		child._prev = _lastChild;
		if (_lastChild == null) {
			_firstChild = child;
		} else {
			_lastChild._next = child;
		}
		_lastChild = child;
		_childNum++;
		return child;
	}

	public XulDataNode prependChild(XulDataNode child) {
		if (child._parent != null) {
			child._parent.removeChild(child);
		}
		child._parent = this;
		child._next = _firstChild;
		if (_firstChild == null) {
			_lastChild = child;
		} else {
			_firstChild._prev = child;
		}
		_firstChild = child;
		_childNum++;
		return child;
	}

	public XulDataNode removeChild(XulDataNode child) {
		if (child == null || child._parent != this) {
			return null;
		}
		if (child._prev == null) {
			_firstChild = child._next;
		} else {
			child._prev._next = child._next;
		}
		if (child._next == null) {
			_lastChild = child._prev;
		} else {
			child._next._prev = child._prev;
		}
		child._parent = child._prev = child._next = null;
		_childNum--;
		return child;
	}

	public XulDataNode getFirstChild() {
		return _firstChild;
	}

	public XulDataNode getLastChild() {
		return _lastChild;
	}

	public XulDataNode getNext() {
		return _next;
	}

	public XulDataNode getPrev() {
		return _prev;
	}

	public XulDataNode getParent() {
		return _parent;
	}

	public boolean hasChild() {
		return _firstChild != null;
	}

	public int size() {
		return _childNum;
	}

	/** Follows a path of child names, taking the first match at each step. */
	public XulDataNode getChildNode(String... path) {
		XulDataNode node = this;
		for (int i = 0; node != null && i < path.length; i++) {
			XulDataNode child = node._firstChild;
			while (child != null && !path[i].equals(child._name)) {
				child = child._next;
			}
			node = child;
		}
		return node;
	}

	public String getChildNodeValue(String name) {
		XulDataNode child = getChildNode(name);
		return child == null ? null : child._value;
	}

	public String getChildNodeValue(String name, String defVal) {
		XulDataNode child = getChildNode(name);
		return child == null || child._value == null ? defVal : child._value;
	}

	public String getChildNodeValueEx(String... path) {
		XulDataNode child = getChildNode(path);
		return child == null ? null : child._value;
	}

	public String getChildNodeValueExWithDefaultValue(String defVal, String... path) {
		XulDataNode child = getChildNode(path);
		return child == null || child._value == null ? defVal : child._value;
	}

	public String getAttribute(String name) {
		return getAttributeValue(name);
	}

	public String getAttributeValue(String name) {
		XulDataNode attr = _attrs == null ? null : _attrs.get(name);
		return attr == null ? null : attr._value;
	}

	public Map<String, XulDataNode> getAttributes() {
		return _attrs;
	}

	public XulDataNode setAttribute(String name, String value) {
		if (_attrs == null) {
			_attrs = new LinkedHashMap<String, XulDataNode>();
		}
		XulDataNode attr = _attrs.get(name);
		if (attr == null) {
			_attrs.put(name, new XulDataNode(name, value));
		} else {
			attr._value = value;
		}
		return this;
	}

	public XulDataNode setAttribute(String name, int value) {
		return setAttribute(name, String.valueOf(value));
	}

	public XulDataNode makeClone() {
		return makeClone(_name);
	}

	public XulDataNode makeClone(String name) {
		XulDataNode clone = new XulDataNode(name, _value);
		if (_attrs != null) {
			for (XulDataNode attr : _attrs.values()) {
				clone.setAttribute(attr._name, attr._value);
			}
		}
		for (XulDataNode child = _firstChild; child != null; child = child._next) {
			clone.appendChild(child.makeClone());
		}
		return clone;
	}

	/** First node matched by a XulQuery selector (names and "[key=value]" filters). */
	public XulDataNode selectNode(String... selector) {
		return XulQuery.compile(selector).select(this);
	}
}
