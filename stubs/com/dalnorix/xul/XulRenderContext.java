// Stand-in for the XUL engine's render context: one live page (a fresh view tree made by
// XulManager.createXulRender) with its bindings, focus, key handling and action delivery to the
// host's IXulRenderHandler. Nothing is drawn.
// Actions raised while the page is being made or while bindings are applied are held and then
// delivered in order; those of page creation go out after onRenderIsReady (posted to the main
// looper).
package com.dalnorix.xul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulProp;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class XulRenderContext {
	public interface IXulRenderHandler {
		void uiRun(Runnable runnable, int delayMs);

		void uiRun(Runnable runnable);

		void invalidate(Rect rect);

		void onRenderIsReady();

		InputStream getAssets(XulWorker.DownloadItem item, String path);

		InputStream getSdcardData(XulWorker.DownloadItem item, String path);

		InputStream getAppData(XulWorker.DownloadItem item, String path);

		String resolve(XulWorker.DownloadItem item, String path);

		IXulExternalView createExternalView(String type, int x, int y, int width, int height, XulView view);

		void onRenderEvent(int type, int param1, int param2, Object data);

		void onDoAction(XulView view, String action, String type, String command, Object userdata);
	}

	/** Adds views to a live page; finish() attaches them (components, renders, massive templates). */
	public class XulCreator {
		private final ArrayList<XulView> _created = new ArrayList<XulView>();

		public XulArea createChildArea(XulArea container, String type) {
			XulArea area = new XulArea(type);
			container.addChild(area);
			_created.add(area);
			return area;
		}

		public XulItem createChildItem(XulArea container, String type) {
			XulItem item = new XulItem(type);
			container.addChild(item);
			_created.add(item);
			return item;
		}

		public XulProp createFocusProp(XulView view, String mode, String priority) {
			view._focusMode = mode;
			XulAttr prop = XulAttr.obtain("focus");
			prop.setValue(mode);
			return prop;
		}

		public void finish() {
			for (XulView view : _created) {
				attach(view);
			}
			// the host's views for external items among them, as for the page's own
			for (XulView view : _created) {
				if (view._parent != null) {
					int x = 0, y = 0;
					for (XulView p = view._parent; p != null; p = p._parent) {
						x += known(p.getX());
						y += known(p.getY());
					}
					createExternalView(view, x, y);
				}
			}
			_created.clear();
		}
	}

	private static Paint _defSolidPaint;

	private final IXulRenderHandler _handler;
	private final XulPage _page;
	private final HashMap<String, XulDataNode> _bindings = new HashMap<String, XulDataNode>();
	private boolean _ready;
	private boolean _destroyed;
	private boolean _suspended;
	private boolean _creating;
	private int _hold;
	private int _bindDepth;
	private final ArrayList<Object[]> _held = new ArrayList<Object[]>();
	private final LinkedHashSet<XulView> _bound = new LinkedHashSet<XulView>();

	/** Builds the page from its layout node (see XulManager.createXulRender). */
	XulRenderContext(IXulRenderHandler handler, XulDataNode pageNode) {
		_handler = handler;
		_page = new XulPage(this);
		_hold++;
		_creating = true;
		for (Map.Entry<String, XulDataNode> e : XulManager._globalBindings.entrySet()) {
			_bindings.put(e.getKey(), e.getValue() == null ? null : e.getValue().makeClone());
		}
		XulManager.fill(_page, pageNode);
		for (XulDataNode n = pageNode.getFirstChild(); n != null; n = n.getNext()) {
			if ("binding".equals(n.getName())) {
				XulDataNode data = n.getFirstChild();
				_bindings.put(n.getAttributeValue("id"), data == null ? null : data.makeClone());
			} else if ("layout".equals(n.getName()) && _page._layout == null) {
				_page._layout = new XulLayout();
				_page.addChild(_page._layout);
				XulManager.fill(_page._layout, n);
			}
		}
		if (_page._layout == null) {
			_page._layout = new XulLayout();
			_page.addChild(_page._layout);
		}
		attach(_page);
		bindTree(_page);
		_creating = false;
		createExternalViews(_page, 0, 0);
		ArrayList<XulView> focusables = XulLayout.focusables(_page._layout);
		if (!focusables.isEmpty()) {
			_page._layout.changeFocus(focusables.get(0));
		}
		mainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_destroyed) {
					return;
				}
				_ready = true;
				try {
					if (_handler != null) {
						_handler.onRenderIsReady();
					}
				} finally {
					endHold();
				}
			}
		});
	}

	private static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	public static Paint getDefSolidPaint() {
		if (_defSolidPaint == null) {
			_defSolidPaint = new Paint();
		}
		return _defSolidPaint;
	}

	public static Typeface getDefTypeFace() {
		return Typeface.DEFAULT;
	}

	public XulPage getPage() {
		return _page;
	}

	public XulLayout getLayout() {
		return _page._layout;
	}

	public XulView findItemById(String id) {
		return _page.findItemById(id);
	}

	public XulArrayList<XulView> findItemsByClass(String cls) {
		return _page.findItemsByClass(cls);
	}

	/**
	 * Makes the node binding ID's data and applies the bindings of every view that uses it (a view
	 * binding "#ID..." or holding a property bound to "#ID..."), with their children. Views among
	 * them that declare bindingUpdated (each time) or bindingFinished (the first time) get it.
	 */
	public void refreshBinding(String id, XulDataNode node) {
		if (id == null || _destroyed) {
			return;
		}
		_bindings.put(id, node);
		_hold++;
		_bindDepth++;
		try {
			refreshDependents(_page, "#" + id);
		} finally {
			if (--_bindDepth == 0) {
				queueBindingEvents();
			}
			endHold();
		}
	}

	private void refreshDependents(XulView view, String ref) {
		if (dependsOn(view, ref)) {
			bindTree(view);
			return;
		}
		for (XulView child : new ArrayList<XulView>(view.kids())) {
			refreshDependents(child, ref);
		}
	}

	private static boolean dependsOn(XulView view, String ref) {
		if (!view._bindingFixed && refersTo(view._binding, ref)) {
			return true;
		}
		for (XulAttr attr : view._attrs.values()) {
			if (refersTo(attr.getBinding(), ref)) {
				return true;
			}
		}
		for (XulStyle style : view._styles.values()) {
			if (refersTo(style.getBinding(), ref)) {
				return true;
			}
		}
		return false;
	}

	private static boolean refersTo(String binding, String ref) {
		return binding != null && (binding.trim().equals(ref) || binding.trim().startsWith(ref + "/"));
	}

	public boolean isReady() {
		return _ready;
	}

	public boolean isDestroyed() {
		return _destroyed;
	}

	public boolean isSuspended() {
		return _suspended;
	}

	/** For the host: true while its activity is paused or stopped. */
	public void suspend(boolean suspended) {
		_suspended = suspended;
	}

	/** Releases every view's render and external view; the tree stays readable. */
	public void destroy() {
		if (_destroyed) {
			return;
		}
		_destroyed = true;
		_held.clear();
		_page.dispose();
	}

	/**
	 * Key down: a focused external view sees the key first; arrows move the focus to the previous
	 * (left/up) or next (right/down) focusable shown view in document order (the first one when
	 * nothing is focused); ENTER / DPAD_CENTER fires "click" on the focused view.
	 */
	public boolean onKeyEvent(KeyEvent event) {
		if (_destroyed || event == null) {
			return false;
		}
		XulLayout layout = _page._layout;
		XulView focus = layout.getFocus();
		if (focus != null && focus._externalView != null && focus._externalView.extOnKeyEvent(event)) {
			return true;
		}
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_UP:
			return moveFocus(layout, focus, -1);
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return moveFocus(layout, focus, 1);
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return focus != null && fireAction(focus, "click");
		default:
			return false;
		}
	}

	private static boolean moveFocus(XulLayout layout, XulView focus, int step) {
		ArrayList<XulView> views = XulLayout.focusables(layout);
		int idx = views.indexOf(focus);
		int next = idx < 0 ? 0 : idx + step;
		if (next < 0 || next >= views.size()) {
			return false;
		}
		layout.changeFocus(views.get(next));
		return true;
	}

	public boolean beginDraw(Canvas canvas, Rect rect) {
		return false;
	}

	public void endDraw() {
	}

	public XulCreator newXulCreator() {
		return new XulCreator();
	}

	public void doRequestFocus(XulView view) {
		_page._layout.requestFocus(view);
	}

	public Object getDefaultActionCallback() {
		return null;
	}

	/** Runs the task on the main looper (there is no layout pass to wait for). */
	public void scheduleLayoutFinishedTask(Runnable task) {
		mainHandler().post(task);
	}

	/** Instantiates components, makes renders and sets massive templates aside, top down. */
	void attach(XulView view) {
		if (view instanceof XulArea && "component".equals(view.getType()) && view.kids().isEmpty()) {
			XulManager.instantiateComponent((XulArea) view);
		}
		if (view._render == null) {
			view._render = XulRenderFactory.createRender(this, view);
		}
		if (XulMassiveAreaWrapper.fromXulView(view) != null) {
			return;
		}
		for (XulView child : new ArrayList<XulView>(view.kids())) {
			attach(child);
		}
	}

	void rebind(XulView view) {
		_hold++;
		try {
			bindTree(view);
		} finally {
			endHold();
		}
	}

	/** Applies the bindings of the view and its children, top down. */
	private void bindTree(XulView view) {
		_bindDepth++;
		try {
			if (view._binding != null && !view._bindingFixed) {
				view._bindingData = select(view._binding, view._parent == null ? null : view._parent.getBindingData());
			}
			XulDataNode node = view.getBindingData(0);
			for (XulAttr attr : view._attrs.values()) {
				applyProp(attr, node);
			}
			for (XulStyle style : view._styles.values()) {
				applyProp(style, node);
			}
			if (view._render != null) {
				view._render.resetBinding();
			}
			XulMassiveAreaWrapper massive = view._bindingData == null ? null : XulMassiveAreaWrapper.fromXulView(view);
			if (massive != null && !sameItems(massive, view._bindingData)) {
				massive.clear();
				for (XulDataNode item : view._bindingData) {
					massive.addItem(item);
				}
				massive.syncContentView();
			}
			for (XulView child : new ArrayList<XulView>(view.kids())) {
				bindTree(child);
			}
			if (view._externalView != null) {
				view._externalView.extSyncData();
			}
			_bound.add(view);
		} finally {
			if (--_bindDepth == 0) {
				queueBindingEvents();
			}
		}
	}

	private static boolean sameItems(XulMassiveAreaWrapper massive, ArrayList<XulDataNode> items) {
		if (massive.itemNum() != items.size() || massive.getAsArea().getChildNum() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (massive.getItem(i) != items.get(i)) {
				return false;
			}
		}
		return true;
	}

	private void applyProp(XulProp prop, XulDataNode node) {
		String binding = prop.getBinding();
		if (binding == null) {
			return;
		}
		String value;
		if (binding.trim().startsWith("#")) {
			ArrayList<XulDataNode> nodes = select(binding, null);
			value = nodes.isEmpty() ? null : nodes.get(0).getValue();
		} else {
			value = fieldOf(node, binding);
		}
		prop.setBindingValue(value);
	}

	/** "#ID" gives [ID's node], "#ID/a/b" every child b of every child a of it ("b[k=v]": those with attribute k = v); a path without "#" starts from base. */
	private ArrayList<XulDataNode> select(String expr, ArrayList<XulDataNode> base) {
		ArrayList<XulDataNode> cur = new ArrayList<XulDataNode>();
		String path = expr.trim();
		if (path.startsWith("#")) {
			int slash = path.indexOf('/');
			XulDataNode root = _bindings.get(slash < 0 ? path.substring(1) : path.substring(1, slash));
			if (root != null) {
				cur.add(root);
			}
			path = slash < 0 ? "" : path.substring(slash + 1);
		} else if (base != null) {
			cur.addAll(base);
		}
		for (String step : path.split("/")) {
			if (step.length() == 0 || ".".equals(step)) {
				continue;
			}
			// A step may end in "[key=value]": only children whose attribute key has that value.
			String[] cond = null;
			if (step.endsWith("]") && step.indexOf('[') > 0 && step.indexOf('=') > step.indexOf('[')) {
				cond = step.substring(step.indexOf('[') + 1, step.length() - 1).split("=", 2);
				step = step.substring(0, step.indexOf('['));
			}
			ArrayList<XulDataNode> next = new ArrayList<XulDataNode>();
			for (XulDataNode n : cur) {
				for (XulDataNode c = n.getFirstChild(); c != null; c = c.getNext()) {
					if (step.equals(c.getName()) && (cond == null || cond[1].equals(c.getAttributeValue(cond[0])))) {
						next.add(c);
					}
				}
			}
			cur = next;
		}
		return cur;
	}

	/** "." gives the node's value; "a/b/f" walks children a, b, then takes attribute f, else child f's value ("f/." the child's only). */
	static String fieldOf(XulDataNode node, String path) {
		if (node == null || path == null) {
			return null;
		}
		String p = path.trim();
		if (p.length() == 0 || ".".equals(p)) {
			return node.getValue();
		}
		String[] steps = p.split("/");
		for (int i = 0; i < steps.length - 1 && node != null; i++) {
			node = node.getChildNode(steps[i]);
		}
		if (node == null) {
			return null;
		}
		String last = steps[steps.length - 1];
		if (".".equals(last)) {
			return node.getValue();
		}
		String value = node.getAttributeValue(last);
		return value != null ? value : node.getChildNodeValue(last);
	}

	private void queueBindingEvents() {
		ArrayList<XulView> views = new ArrayList<XulView>(_bound);
		_bound.clear();
		for (XulView view : views) {
			ArrayList<XulDataNode> data = view.getBindingData();
			if (_creating && (data == null || data.isEmpty())) {
				continue;
			}
			fireAction(view, "bindingUpdated");
			if (!view._bindingFinished && fireAction(view, "bindingFinished")) {
				view._bindingFinished = true;
			}
		}
	}

	/** Asks the host once for each item typed "Android.*" or with a class-like (capitalised) type. */
	private void createExternalViews(XulView parent, int x0, int y0) {
		for (XulView view : new ArrayList<XulView>(parent.kids())) {
			createExternalView(view, x0, y0);
		}
	}

	/** The same for one view (its parent at x0, y0) and its children. */
	private void createExternalView(XulView view, int x0, int y0) {
		double sx = XulManager.getGlobalXScalar();
		double sy = XulManager.getGlobalYScalar();
		int x = x0 + known(view.getX());
		int y = y0 + known(view.getY());
		String type = view.getType();
		if (view instanceof XulItem && _handler != null && view._externalView == null && type != null
				&& (type.startsWith("Android.") || (type.length() > 0 && Character.isUpperCase(type.charAt(0))))) {
			int w = view.getWidth();
			int h = view.getHeight();
			view._externalView = _handler.createExternalView(type, (int) (x * sx), (int) (y * sy),
					w == XulView.UNSPECIFIED ? -1 : (int) (w * sx), h == XulView.UNSPECIFIED ? -1 : (int) (h * sy), view);
		}
		createExternalViews(view, x, y);
	}

	private static int known(int v) {
		return v == XulView.UNSPECIFIED ? 0 : v;
	}

	/** Fires the view's actions for the event (held while the page is made or bound); false if it declares none. */
	boolean fireAction(XulView view, String event) {
		if (view.actionsOf(event).isEmpty()) {
			return false;
		}
		if (_hold > 0) {
			for (Object[] held : _held) {
				if (held[0] == view && event.equals(held[1])) {
					return true;
				}
			}
			_held.add(new Object[]{view, event});
			return true;
		}
		deliver(view, event);
		return true;
	}

	private void deliver(XulView view, String event) {
		if (_destroyed || _handler == null || view.getOwnerPage() != _page) {
			return;
		}
		if ("click".equals(event)) {
			check(view);
		}
		for (String[] action : view.actionsOf(event)) {
			if ("show".equals(action[1]) || "hide".equals(action[1])) {
				for (String id : String.valueOf(action[2]).trim().split("[\\s,]+")) {
					XulView target = findItemById(id);
					if (target != null) {
						target.setStyle("display", "show".equals(action[1]) ? "block" : "none");
						target.resetRender();
					}
				}
				continue;
			}
			_handler.onDoAction(view, action.length > 3 && action[3] != null ? action[3] : event, fill(view, action[1]), fill(view, action[2]), null);
		}
	}

	/** A click inside an area with attr "checked_class" C gives the clicked view class C and takes it from the area's other views (a radio group). */
	private static void check(XulView view) {
		for (XulArea area = view._parent; area != null; area = area._parent) {
			String cls = area.getAttrString("checked_class");
			if (cls != null && cls.length() > 0) {
				for (XulView other : area.findItemsByClass(cls)) {
					other.removeClass(cls);
				}
				view.addClass(cls);
				return;
			}
		}
	}

	/** The text with ${f} as field f of the view's bound data and ${#id:a} as attr a of view id ("" when absent). */
	private String fill(XulView view, String text) {
		if (text == null || !text.contains("${")) {
			return text;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]*)\\}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String ref = m.group(1).trim();
			String value;
			if (ref.startsWith("#") && ref.indexOf(':') > 0) {
				XulView other = findItemById(ref.substring(1, ref.indexOf(':')));
				value = other == null ? null : other.getAttrString(ref.substring(ref.indexOf(':') + 1));
			} else {
				value = view.getDataString(ref);
			}
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private void endHold() {
		if (--_hold > 0) {
			return;
		}
		while (_hold == 0 && !_held.isEmpty()) {
			Object[] held = _held.remove(0);
			deliver((XulView) held[0], (String) held[1]);
		}
	}
}
