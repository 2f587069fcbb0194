// Stand-in for the XUL engine's area: a view holding child views in document order.
package com.dalnorix.xul;

import java.util.ArrayList;
import java.util.List;

public class XulArea extends XulView {
	final ArrayList<XulView> _children = new ArrayList<XulView>();
	XulView _dynamicFocus;

	XulArea(String type) {
		super(type);
	}

	@Override
	XulView newSame() {
		return new XulArea(getType());
	}

	@Override
	List<XulView> kids() {
		return _children;
	}

	void addChild(XulView child) {
		child._parent = this;
		_children.add(child);
	}

	public XulView getChild(int idx) {
		return idx >= 0 && idx < _children.size() ? _children.get(idx) : null;
	}

	public int getChildNum() {
		return _children.size();
	}

	public void removeAllChildren() {
		removeChildren(new ArrayList<XulView>(_children));
	}

	/** Detaches the views that are children of this area; focus inside them is dropped. */
	public void removeChildren(List<? extends XulView> views) {
		if (views == null) {
			return;
		}
		for (XulView view : new ArrayList<XulView>(views)) {
			if (view == null || view._parent != this) {
				continue;
			}
			XulLayout layout = getRootLayout();
			if (layout != null && view.hasFocus()) {
				layout._focus = null;
			}
			_children.remove(view);
			view.dispose();
			view._parent = null;
		}
	}

	/** The child that requestFocus(this area) goes to while it stays focusable. */
	public void setDynamicFocus(XulView view) {
		_dynamicFocus = view;
	}

	/** View-model plumbing for XulMassiveAreaWrapper: appends a copy of the view, attached to the page. */
	public XulView appendCopy(XulView template) {
		XulView copy = template.copyTree();
		addChild(copy);
		XulRenderContext ctx = ctx();
		if (ctx != null) {
			ctx.attach(copy);
		}
		return copy;
	}
}
