// Stand-in for the XUL engine's item: a leaf view of a page.
package com.dalnorix.xul;

public class XulItem extends XulView {
	XulItem(String type) {
		super(type);
	}

	@Override
	XulView newSame() {
		return new XulItem(getType());
	}
}
