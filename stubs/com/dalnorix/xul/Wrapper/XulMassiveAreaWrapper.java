// Stand-in for the XUL engine's massive (repeated list) area access. A massive area is an area of
// type "massive" or one whose render is a XulMassiveRender. Its first child, taken out when the
// area is attached, is the template; syncContentView() makes one copy of it per item, each copy
// bound to its item node.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.Render.XulMassiveRender;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class XulMassiveAreaWrapper {
	private static final Map<XulView, XulMassiveAreaWrapper> _wrappers = Collections.synchronizedMap(new WeakHashMap<XulView, XulMassiveAreaWrapper>());

	private final WeakReference<XulArea> _area;
	private final XulView _template;
	private final ArrayList<XulDataNode> _items = new ArrayList<XulDataNode>();

	private XulMassiveAreaWrapper(XulArea area) {
		_area = new WeakReference<XulArea>(area);
		_template = area.getChild(0);
		if (_template != null) {
			area.removeChildren(Collections.singletonList(_template));
		}
	}

	/** The wrapper of a massive area (one per area), or null for any other view. */
	public static XulMassiveAreaWrapper fromXulView(XulView view) {
		if (!(view instanceof XulArea)) {
			return null;
		}
		synchronized (_wrappers) {
			XulMassiveAreaWrapper wrapper = _wrappers.get(view);
			if (wrapper == null && ("massive".equals(view.getType()) || view.getRender() instanceof XulMassiveRender)) {
				wrapper = new XulMassiveAreaWrapper((XulArea) view);
				_wrappers.put(view, wrapper);
			}
			return wrapper;
		}
	}

	public XulArea getAsArea() {
		return _area.get();
	}

	public void addItem(XulDataNode node) {
		_items.add(node);
	}

	public void addItem(int idx, XulDataNode node) {
		_items.add(Math.max(0, Math.min(idx, _items.size())), node);
	}

	public void clear() {
		_items.clear();
		XulArea area = _area.get();
		if (area != null) {
			area.removeAllChildren();
		}
	}

	public void eachItem(XulMassiveRender.DataItemIterator iterator) {
		ArrayList<XulDataNode> items = new ArrayList<XulDataNode>(_items);
		for (int i = 0; i < items.size(); i++) {
			iterator.onDataItem(i, items.get(i));
		}
	}

	public XulDataNode getItem(int idx) {
		return idx >= 0 && idx < _items.size() ? _items.get(idx) : null;
	}

	/** Index of the item view holding the view (the view itself or one of its ancestors), or -1. */
	public int getItemIdx(XulView view) {
		XulArea area = _area.get();
		for (XulView v = view; v != null && area != null; v = v.getParent()) {
			if (v.getParent() == area) {
				for (int i = 0; i < area.getChildNum(); i++) {
					if (area.getChild(i) == v) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	public XulView getItemView(int idx) {
		XulArea area = _area.get();
		return area == null ? null : area.getChild(idx);
	}

	public int itemNum() {
		return _items.size();
	}

	public void removeItem(int idx) {
		if (idx < 0 || idx >= _items.size()) {
			return;
		}
		XulArea area = _area.get();
		boolean hasView = area != null && area.getChildNum() == _items.size();
		_items.remove(idx);
		if (hasView) {
			area.removeChildren(Collections.singletonList(area.getChild(idx)));
		}
	}

	/** Rebuilds the item views from the items, binds them, then reports massiveUpdated. */
	public void syncContentView() {
		XulArea area = _area.get();
		if (area == null) {
			return;
		}
		area.removeAllChildren();
		ArrayList<XulView> views = new ArrayList<XulView>();
		if (_template != null) {
			for (XulDataNode node : _items) {
				XulView view = area.appendCopy(_template);
				view.setBindingCtx("massive", single(node));
				views.add(view);
			}
		}
		XulPage page = area.getOwnerPage();
		if (page != null) {
			for (XulView view : views) {
				page.rebindView(view, null);
			}
		}
		XulViewRender render = area.getRender();
		if (render instanceof XulMassiveRender) {
			((XulMassiveRender) render).onMassiveUpdated();
		}
		XulPage.invokeAction(area, "massiveUpdated");
	}

	public void updateItems(int startPos, ArrayList<XulDataNode> nodes) {
		XulArea area = _area.get();
		XulPage page = area == null ? null : area.getOwnerPage();
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			int idx = startPos + i;
			if (idx < 0) {
				continue;
			}
			if (idx < _items.size()) {
				_items.set(idx, nodes.get(i));
			} else {
				_items.add(nodes.get(i));
			}
			XulView view = area == null ? null : area.getChild(idx);
			if (view != null) {
				view.setBindingCtx("massive", single(nodes.get(i)));
				if (page != null) {
					page.rebindView(view, null);
				}
			}
		}
	}

	private static ArrayList<XulDataNode> single(XulDataNode node) {
		ArrayList<XulDataNode> list = new ArrayList<XulDataNode>();
		list.add(node);
		return list;
	}
}
