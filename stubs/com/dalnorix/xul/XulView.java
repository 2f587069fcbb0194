// Stand-in for the XUL engine's view node (base of areas and items): id, type, classes,
// attributes, styles, actions, focus mode, binding and render. Nothing is drawn; values set here
// read back through getAttrString/getStyleString/hasClass, styles and attributes falling back to
// the global class selectors (own values win; among classes the last one listed wins); the
// selectors' actions are added to the view's own, their focus mode applies when it has none.
package com.dalnorix.xul;

import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulProp;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XulView {
	/** getX/getY/getWidth/getHeight of a value the layout leaves unspecified. */
	static final int UNSPECIFIED = Integer.MAX_VALUE;

	String _id;
	private final String _type;
	XulArea _parent;
	final ArrayList<String> _classes = new ArrayList<String>();
	final LinkedHashMap<String, XulAttr> _attrs = new LinkedHashMap<String, XulAttr>();
	final LinkedHashMap<String, XulStyle> _styles = new LinkedHashMap<String, XulStyle>();
	/** {event, type, data} per declared action. */
	final ArrayList<String[]> _actions = new ArrayList<String[]>();
	String _focusMode;
	/** Binding selector from the layout ("#ID/path" or a path relative to the parent's data). */
	String _binding;
	/** Own binding data; null means the parent's. */
	ArrayList<XulDataNode> _bindingData;
	/** Set by setBindingCtx: the own data is kept when bindings are applied again. */
	boolean _bindingFixed;
	boolean _bindingFinished;
	boolean _enabled = true;
	XulViewRender _render;
	IXulExternalView _externalView;
	final ArrayList<Object[]> _indirectProps = new ArrayList<Object[]>();
	private WeakReference<XulView> _weakRef;

	XulView(String type) {
		_type = type;
	}

	/** A new empty view of the same kind and type (for copies). */
	XulView newSame() {
		return new XulView(_type);
	}

	/** Child views (none for items). */
	List<XulView> kids() {
		return Collections.emptyList();
	}

	XulRenderContext ctx() {
		XulPage page = getOwnerPage();
		return page == null ? null : page._ctx;
	}

	public String getId() {
		return _id;
	}

	public String getType() {
		return _type;
	}

	public int getX() {
		return intAttr("x");
	}

	public int getY() {
		return intAttr("y");
	}

	public int getWidth() {
		return intAttr("width");
	}

	public int getHeight() {
		return intAttr("height");
	}

	private int intAttr(String name) {
		String v = getAttrString(name);
		if (v == null) {
			return UNSPECIFIED;
		}
		try {
			return (int) Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return UNSPECIFIED;
		}
	}

	/** Focusable by <focus mode="..."> ("focusable" / "nofocus", own or of a class), else an item with a click action; never when disabled. */
	public boolean focusable() {
		if (!_enabled) {
			return false;
		}
		String focusMode = _focusMode;
		for (int i = _classes.size() - 1; focusMode == null && i >= 0; i--) {
			focusMode = XulManager._classFocus.get(_classes.get(i));
		}
		if (focusMode != null) {
			String mode = " " + focusMode.replace(',', ' ') + " ";
			if (mode.contains(" nofocus ") || mode.contains(" nofocusable ")) {
				return false;
			}
			if (mode.contains(" focusable ")) {
				return true;
			}
		}
		return this instanceof XulItem && !actionsOf("click").isEmpty();
	}

	/** True when the focused view is this view or lies inside it. */
	public boolean hasFocus() {
		XulLayout layout = getRootLayout();
		for (XulView v = layout == null ? null : layout.getFocus(); v != null; v = v._parent) {
			if (v == this) {
				return true;
			}
		}
		return false;
	}

	public XulArea getParent() {
		return _parent;
	}

	public XulPage getOwnerPage() {
		XulView v = this;
		while (v != null && !(v instanceof XulPage)) {
			v = v._parent;
		}
		return (XulPage) v;
	}

	public XulLayout getRootLayout() {
		XulPage page = getOwnerPage();
		return page == null ? null : page._layout;
	}

	public XulViewRender getRender() {
		return _render;
	}

	public WeakReference<XulView> getWeakReference() {
		if (_weakRef == null) {
			_weakRef = new WeakReference<XulView>(this);
		}
		return _weakRef;
	}

	public IXulExternalView getExternalView() {
		return _externalView;
	}

	/** First view with that id below this one, in document order. */
	public XulView findItemById(String id) {
		if (id == null) {
			return null;
		}
		for (XulView child : kids()) {
			if (id.equals(child._id)) {
				return child;
			}
			XulView found = child.findItemById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Views with that class below this one, in document order. */
	public XulArrayList<XulView> findItemsByClass(String cls) {
		XulArrayList<XulView> result = new XulArrayList<XulView>();
		collectByClass(cls, result);
		return result;
	}

	private void collectByClass(String cls, List<XulView> out) {
		for (XulView child : kids()) {
			if (child.hasClass(cls)) {
				out.add(child);
			}
			child.collectByClass(cls, out);
		}
	}

	public XulArea findParentByClass(String cls) {
		for (XulArea p = _parent; p != null; p = p._parent) {
			if (p.hasClass(cls)) {
				return p;
			}
		}
		return null;
	}

	public XulArea findParentByType(String type) {
		for (XulArea p = _parent; p != null; p = p._parent) {
			if (type != null && type.equals(p.getType())) {
				return p;
			}
		}
		return null;
	}

	public boolean addClass(String cls) {
		if (cls == null || cls.length() == 0 || _classes.contains(cls)) {
			return false;
		}
		return _classes.add(cls);
	}

	public boolean removeClass(String cls) {
		return _classes.remove(cls);
	}

	public boolean hasClass(String cls) {
		return _classes.contains(cls);
	}

	/** Replaces the classes with the names in the string (separated by blanks or commas). */
	public void setClass(String cls) {
		_classes.clear();
		if (cls != null) {
			for (String c : cls.trim().split("[\\s,]+")) {
				addClass(c);
			}
		}
	}

	public XulAttr getAttr(String name) {
		XulAttr attr = _attrs.get(name);
		return attr != null ? attr : fromClasses(XulManager._classAttrs, name);
	}

	public String getAttrString(String name) {
		XulAttr attr = getAttr(name);
		return attr == null ? null : attr.getStringValue();
	}

	/** Sets the value (it replaces any binding of that attribute) and returns the attribute. */
	public XulAttr setAttr(String name, String value) {
		XulAttr attr = _attrs.get(name);
		if (attr == null) {
			attr = XulAttr.obtain(name);
			_attrs.put(name, attr);
		}
		attr.setBinding(null);
		attr.setValue(value);
		return attr;
	}

	public XulAttr setAttr(int tagId, String value) {
		return setAttr(XulPropNameCache.nameOf(tagId), value);
	}

	public XulStyle getStyle(String name) {
		XulStyle style = _styles.get(name);
		return style != null ? style : fromClasses(XulManager._classStyles, name);
	}

	public String getStyleString(String name) {
		XulStyle style = getStyle(name);
		return style == null ? null : style.getStringValue();
	}

	public XulStyle setStyle(String name, String value) {
		XulStyle style = _styles.get(name);
		if (style == null) {
			style = XulStyle.obtain(name);
			_styles.put(name, style);
		}
		style.setBinding(null);
		style.setValue(value);
		return style;
	}

	public XulStyle setStyle(int tagId, String value) {
		return setStyle(XulPropNameCache.nameOf(tagId), value);
	}

	private <T extends XulProp> T fromClasses(Map<String, LinkedHashMap<String, T>> selectors, String name) {
		for (int i = _classes.size() - 1; i >= 0; i--) {
			LinkedHashMap<String, T> props = selectors.get(_classes.get(i));
			T prop = props == null ? null : props.get(name);
			if (prop != null) {
				return prop;
			}
		}
		return null;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/** The view's own binding data, else the nearest ancestor's; null when none is bound. */
	public ArrayList<XulDataNode> getBindingData() {
		for (XulView v = this; v != null; v = v._parent) {
			if (v._bindingData != null) {
				return v._bindingData;
			}
		}
		return null;
	}

	public XulDataNode getBindingData(int idx) {
		ArrayList<XulDataNode> data = getBindingData();
		return data == null || idx < 0 || idx >= data.size() ? null : data.get(idx);
	}

	/** The first bound node's attribute of that name, else its child's value. */
	public String getDataString(String name) {
		return XulRenderContext.fieldOf(getBindingData(0), name);
	}

	/** Makes the list this view's binding data; it stays until cleanBindingCtx(). */
	public void setBindingCtx(String name, ArrayList<XulDataNode> data) {
		_bindingData = data;
		_bindingFixed = true;
	}

	public void cleanBindingCtx() {
		_bindingData = null;
		_bindingFixed = false;
	}

	/** Nothing is drawn: an external view is shown or hidden by its display style and synced. */
	public void resetRender() {
		if (_externalView != null) {
			if (isVisible()) {
				_externalView.extShow();
			} else {
				_externalView.extHide();
			}
			_externalView.extSyncData();
		}
	}

	public void removeSelf() {
		if (_parent != null) {
			_parent.removeChildren(Collections.singletonList(this));
		}
	}

	/** Kept only: state-dependent (normal 0 / focused 1) props are not drawn. */
	public void addIndirectProp(XulAttr attr, int state) {
		_indirectProps.add(new Object[]{attr, state});
	}

	public void addIndirectProp(XulStyle style, int state) {
		_indirectProps.add(new Object[]{style, state});
	}

	/** Shown unless this view or an ancestor has display "none". */
	boolean isVisible() {
		for (XulView v = this; v != null; v = v._parent) {
			if ("none".equals(v.getStyleString("display"))) {
				return false;
			}
		}
		return true;
	}

	List<String[]> actionsOf(String event) {
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (String[] action : _actions) {
			if (event != null && event.equals(action[0])) {
				result.add(action);
			}
		}
		for (String cls : _classes) {
			List<String[]> classActions = XulManager._classActions.get(cls);
			for (int i = 0; classActions != null && i < classActions.size(); i++) {
				if (event != null && event.equals(classActions.get(i)[0])) {
					result.add(classActions.get(i));
				}
			}
		}
		return result;
	}

	/** Deep copy without render, external view or parent. */
	XulView copyTree() {
		XulView copy = newSame();
		copy._id = _id;
		copy._classes.addAll(_classes);
		for (Map.Entry<String, XulAttr> e : _attrs.entrySet()) {
			copy.setAttr(e.getKey(), e.getValue().getStringValue()).setBinding(e.getValue().getBinding());
		}
		for (Map.Entry<String, XulStyle> e : _styles.entrySet()) {
			copy.setStyle(e.getKey(), e.getValue().getStringValue()).setBinding(e.getValue().getBinding());
		}
		copy._actions.addAll(_actions);
		copy._focusMode = _focusMode;
		copy._binding = _binding;
		copy._enabled = _enabled;
		if (_bindingFixed) {
			copy._bindingData = _bindingData;
			copy._bindingFixed = true;
		}
		copy._indirectProps.addAll(_indirectProps);
		for (XulView child : kids()) {
			((XulArea) copy).addChild(child.copyTree());
		}
		return copy;
	}

	/** Called when the view leaves its page: the render and external view are released. */
	void dispose() {
		for (XulView child : kids()) {
			child.dispose();
		}
		if (_render != null) {
			_render.destroy();
		}
		if (_externalView != null) {
			_externalView.extDestroy();
		}
	}
}
