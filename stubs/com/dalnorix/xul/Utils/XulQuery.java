// Stand-in for the XUL engine's data selector: a path of child names and "[key=value]" attribute
// filters applied to a XulDataNode tree.
package com.dalnorix.xul.Utils;

import com.dalnorix.xul.XulDataNode;

import java.util.ArrayList;

public class XulQuery {
	public static XulQueryContext compile(String... selector) {
		return new XulQueryContext(selector);
	}

	public static class XulQueryContext {
		private final String[] _selector;
		private ArrayList<XulDataNode> _matches = new ArrayList<XulDataNode>();
		private int _pos;

		XulQueryContext(String[] selector) {
			_selector = selector;
		}

		/** Runs the query from root and returns the first match (null if none). */
		public XulDataNode select(XulDataNode root) {
			ArrayList<XulDataNode> cur = new ArrayList<XulDataNode>();
			if (root != null) {
				cur.add(root);
			}
			for (String step : _selector) {
				ArrayList<XulDataNode> next = new ArrayList<XulDataNode>();
				if (step.startsWith("[") && step.endsWith("]")) {
					String cond = step.substring(1, step.length() - 1);
					int eq = cond.indexOf('=');
					String key = eq < 0 ? cond : cond.substring(0, eq);
					for (XulDataNode node : cur) {
						String val = node.getAttributeValue(key);
						if (eq < 0 ? val != null : cond.substring(eq + 1).equals(val)) {
							next.add(node);
						}
					}
				} else {
					for (XulDataNode node : cur) {
						for (XulDataNode child = node.getFirstChild(); child != null; child = child.getNext()) {
							if (step.equals(child.getName())) {
								next.add(child);
							}
						}
					}
				}
				cur = next;
			}
			_matches = cur;
			_pos = 0;
			return selectNext();
		}

		/** Next match of the last select, or null when exhausted. */
		public XulDataNode selectNext() {
			return _pos < _matches.size() ? _matches.get(_pos++) : null;
		}

		public String selectValue(XulDataNode root) {
			XulDataNode node = select(root);
			return node == null ? null : node.getValue();
		}
	}
}
