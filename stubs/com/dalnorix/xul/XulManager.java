// Stand-in for the XUL engine's manager: loads layout files and makes live pages from them.
// Layout files (assets xul_layouts/**.xml), root <xul>, children in any order:
//   <selector><select class="c"><style name="n">v</style>...</select></selector>  class styles
//     (a select may also give its classes <attr>, <action ...> and <focus mode=".."/>)
//   <binding id="ID">data</binding>   global binding; its data is the first child element
//   <component id="ID">views</component>   views an area type="component" with attr component=ID gets
//   <page id="P">[<binding id=".."/>]* <layout>views</layout></page>   several pages per file allowed
// Views: <area|item id=".." class="a b" type=".." binding="#ID/a/b"> children: <attr name="n"
//   binding="f">v</attr>, <style ...>, <action event="click" type="usr_cmd">cmd</action>,
//   <focus mode="focusable"/>, child views (areas only). A "massive" area repeats its first child
//   per bound node. Items typed "Android.*" or with a capitalised type are external views.
//   An action's type and command may hold ${f} (field f of the view's bound data) and ${#id:a}
//   (attr a of the page's view id), filled in when it fires (the engine's action scripts); its
//   name="N" delivers it as action N instead of the event (e.g. a click raising "ensure_x"). An
//   action of type "show" / "hide" shows / hides the views whose ids its command lists instead.
//   A binding step may filter on an attribute: binding="#ID/a[k=v]". An area with attr
//   checked_class=C is a radio group: the view clicked inside it gets class C, the others lose it.
// createXulRender posts handler.onRenderIsReady() to the main looper itself (the host does not).
package com.dalnorix.xul;

import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulProp;
import com.dalnorix.xul.Prop.XulStyle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class XulManager {
	static final HashMap<String, XulDataNode> _pages = new HashMap<String, XulDataNode>();
	static final HashMap<String, XulDataNode> _components = new HashMap<String, XulDataNode>();
	static final HashMap<String, XulDataNode> _globalBindings = new HashMap<String, XulDataNode>();
	static final HashMap<String, LinkedHashMap<String, XulStyle>> _classStyles = new HashMap<String, LinkedHashMap<String, XulStyle>>();
	static final HashMap<String, LinkedHashMap<String, XulAttr>> _classAttrs = new HashMap<String, LinkedHashMap<String, XulAttr>>();
	static final HashMap<String, java.util.ArrayList<String[]>> _classActions = new HashMap<String, java.util.ArrayList<String[]>>();
	static final HashMap<String, String> _classFocus = new HashMap<String, String>();

	public static double getGlobalXScalar() {
		return 1.0;
	}

	public static double getGlobalYScalar() {
		return 1.0;
	}

	/** Parses one layout file and registers its selectors, bindings, components and pages. */
	public static synchronized boolean loadXul(InputStream is, String path) {
		XulDataNode root = XulDataNode.build(is);
		if (root == null) {
			return false;
		}
		for (XulDataNode n = root.getFirstChild(); n != null; n = n.getNext()) {
			String name = n.getName();
			String id = n.getAttributeValue("id");
			if ("selector".equals(name)) {
				for (XulDataNode select = n.getFirstChild(); select != null; select = select.getNext()) {
					loadSelect(select);
				}
			} else if ("binding".equals(name)) {
				_globalBindings.put(id, n.getFirstChild());
			} else if ("component".equals(name)) {
				_components.put(id, n);
			} else if ("page".equals(name)) {
				_pages.put(id, n);
			}
		}
		return true;
	}

	private static void loadSelect(XulDataNode select) {
		String classes = select.getAttributeValue("class");
		if (classes == null) {
			return;
		}
		for (String cls : classes.trim().split("[\\s,]+")) {
			for (XulDataNode p = select.getFirstChild(); p != null; p = p.getNext()) {
				String propName = p.getAttributeValue("name");
				XulProp prop;
				if ("style".equals(p.getName())) {
					if (!_classStyles.containsKey(cls)) {
						_classStyles.put(cls, new LinkedHashMap<String, XulStyle>());
					}
					prop = XulStyle.obtain(propName);
					_classStyles.get(cls).put(propName, (XulStyle) prop);
				} else if ("attr".equals(p.getName())) {
					if (!_classAttrs.containsKey(cls)) {
						_classAttrs.put(cls, new LinkedHashMap<String, XulAttr>());
					}
					prop = XulAttr.obtain(propName);
					_classAttrs.get(cls).put(propName, (XulAttr) prop);
				} else {
					if ("action".equals(p.getName())) {
						if (!_classActions.containsKey(cls)) {
							_classActions.put(cls, new java.util.ArrayList<String[]>());
						}
						String data = p.getAttributeValue("data");
						_classActions.get(cls).add(new String[]{p.getAttributeValue("event"), p.getAttributeValue("type"), data != null ? data : valueOf(p), propName});
					} else if ("focus".equals(p.getName())) {
						_classFocus.put(cls, p.getAttributeValue("mode"));
					}
					continue;
				}
				prop.setValue(valueOf(p));
			}
		}
	}

	/** A fresh view tree of the page, or null if no loaded file has that page. */
	public static XulRenderContext createXulRender(String pageId, XulRenderContext.IXulRenderHandler handler) {
		XulDataNode page;
		synchronized (XulManager.class) {
			page = pageId == null ? null : _pages.get(pageId);
		}
		return page == null ? null : new XulRenderContext(handler, page);
	}

	/** Fills a view from its layout node: id, classes, binding, then the node's body. */
	static void fill(XulView view, XulDataNode node) {
		view._id = node.getAttributeValue("id");
		view.setClass(node.getAttributeValue("class"));
		view._binding = node.getAttributeValue("binding");
		fillBody(view, node);
	}

	private static void fillBody(XulView view, XulDataNode node) {
		for (XulDataNode c = node.getFirstChild(); c != null; c = c.getNext()) {
			String name = c.getName();
			if ("attr".equals(name) || "style".equals(name)) {
				String propName = c.getAttributeValue("name");
				XulProp prop = "attr".equals(name) ? view.setAttr(propName, valueOf(c)) : view.setStyle(propName, valueOf(c));
				prop.setBinding(c.getAttributeValue("binding"));
			} else if ("action".equals(name)) {
				String data = c.getAttributeValue("data");
				view._actions.add(new String[]{c.getAttributeValue("event"), c.getAttributeValue("type"), data != null ? data : valueOf(c), c.getAttributeValue("name")});
			} else if ("focus".equals(name)) {
				view._focusMode = c.getAttributeValue("mode");
			} else if (("area".equals(name) || "item".equals(name)) && view instanceof XulArea) {
				String type = c.getAttributeValue("type");
				XulView child = "area".equals(name) ? new XulArea(type) : new XulItem(type);
				((XulArea) view).addChild(child);
				fill(child, c);
			}
		}
	}

	/** Gives an area of type "component" the views of the component named by its attr "component". */
	static void instantiateComponent(XulArea area) {
		String id = area.getAttrString("component");
		XulDataNode component;
		synchronized (XulManager.class) {
			component = id == null ? null : _components.get(id);
		}
		if (component != null) {
			fillBody(area, component);
		}
	}

	private static String valueOf(XulDataNode node) {
		String value = node.getValue();
		return value == null ? null : value.trim();
	}
}
