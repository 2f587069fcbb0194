// Stand-in for the XUL engine's root layout of a page: owns the focus. Focus changes report
// "blur" to the old and "focus" to the new view (for views declaring those actions).
package com.dalnorix.xul;

import java.util.ArrayList;

public class XulLayout extends XulArea {
	XulView _focus;

	XulLayout() {
		super("layout");
	}

	public XulView getFocus() {
		return _focus;
	}

	/** Focuses the view if focusable, else its dynamic-focus child or first focusable shown descendant. */
	public boolean requestFocus(XulView view) {
		XulView target = view == null ? null : pickFocusable(view);
		if (target == null) {
			return false;
		}
		changeFocus(target);
		return true;
	}

	public void killFocus() {
		changeFocus(null);
	}

	private static XulView pickFocusable(XulView view) {
		if (view.focusable()) {
			return view;
		}
		if (view instanceof XulArea) {
			XulView dyn = ((XulArea) view)._dynamicFocus;
			for (XulView v = dyn; v != null; v = v._parent) {
				if (v == view) {
					if (dyn.focusable()) {
						return dyn;
					}
					break;
				}
			}
			for (XulView v : focusables(view)) {
				return v;
			}
		}
		return null;
	}

	/** Focusable shown views below the view, in document order. */
	static ArrayList<XulView> focusables(XulView root) {
		ArrayList<XulView> out = new ArrayList<XulView>();
		collect(root, out);
		return out;
	}

	private static void collect(XulView view, ArrayList<XulView> out) {
		for (XulView child : view.kids()) {
			if ("none".equals(child.getStyleString("display"))) {
				continue;
			}
			if (child.focusable()) {
				out.add(child);
			}
			collect(child, out);
		}
	}

	void changeFocus(XulView target) {
		XulView old = _focus;
		if (old == target) {
			return;
		}
		_focus = target;
		XulRenderContext ctx = ctx();
		if (old != null) {
			if (old._externalView != null) {
				old._externalView.extOnBlur();
			}
			if (ctx != null) {
				ctx.fireAction(old, "blur");
			}
		}
		if (target != null) {
			if (target._externalView != null) {
				target._externalView.extOnFocus();
			}
			if (ctx != null) {
				ctx.fireAction(target, "focus");
			}
		}
	}
}
