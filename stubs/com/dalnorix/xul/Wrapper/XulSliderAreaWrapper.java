// Stand-in for the XUL engine's slider (scrolling) area access: an area of type "slider" or with a
// XulSliderAreaRender. Only the scroll position is kept; the range is how far the children reach
// past the area along its direction (attr "direction", vertical unless "horizontal").
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.Render.XulSliderAreaRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class XulSliderAreaWrapper {
	private static final Map<XulView, Integer> _scrollPos = Collections.synchronizedMap(new WeakHashMap<XulView, Integer>());

	private final XulArea _area;

	private XulSliderAreaWrapper(XulArea area) {
		_area = area;
	}

	public static XulSliderAreaWrapper fromXulView(XulView view) {
		if (!(view instanceof XulArea) || !("slider".equals(view.getType()) || view.getRender() instanceof XulSliderAreaRender)) {
			return null;
		}
		return new XulSliderAreaWrapper((XulArea) view);
	}

	public int getScrollPos() {
		Integer pos = _scrollPos.get(_area);
		return pos == null ? 0 : pos;
	}

	public int getScrollRange() {
		boolean horizontal = "horizontal".equals(_area.getAttrString("direction"));
		int extent = 0;
		for (int i = 0; i < _area.getChildNum(); i++) {
			XulView child = _area.getChild(i);
			int end = known(horizontal ? child.getX() : child.getY()) + known(horizontal ? child.getWidth() : child.getHeight());
			extent = Math.max(extent, end);
		}
		return Math.max(0, extent - known(horizontal ? _area.getWidth() : _area.getHeight()));
	}

	public void scrollTo(int pos) {
		_scrollPos.put(_area, Math.max(0, Math.min(pos, getScrollRange())));
	}

	public void makeChildVisible(XulView child, float align, float alignPoint, boolean animation) {
	}

	private static int known(int v) {
		return v == Integer.MAX_VALUE ? 0 : v;
	}
}
