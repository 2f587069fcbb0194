// Stand-in for the XUL engine's attribute property of a view.
package com.dalnorix.xul.Prop;

public class XulAttr extends XulProp {
	XulAttr(String name) {
		super(name);
	}

	public static XulAttr obtain(String name) {
		return new XulAttr(name);
	}
}
