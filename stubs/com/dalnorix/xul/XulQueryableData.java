// Stand-in for the XUL engine's queryable XML document: "/a/b" paths looked up from the root
// element (the leading "/" is optional).
package com.dalnorix.xul;

import java.io.InputStream;

public class XulQueryableData {
	private final XulDataNode _root;

	public XulQueryableData(InputStream stream) {
		_root = XulDataNode.build(stream);
	}

	public String queryString(String selector) {
		if (_root == null || selector == null) {
			return null;
		}
		String path = selector.startsWith("/") ? selector.substring(1) : selector;
		XulDataNode node = _root.getChildNode(path.split("/"));
		return node == null ? null : node.getValue();
	}
}
