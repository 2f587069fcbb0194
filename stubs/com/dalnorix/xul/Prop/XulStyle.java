// Stand-in for the XUL engine's style property of a view.
package com.dalnorix.xul.Prop;

public class XulStyle extends XulProp {
	XulStyle(String name) {
		super(name);
	}

	public static XulStyle obtain(String name) {
		return new XulStyle(name);
	}
}
