/*
 * Renders a "custom-ui-layout" area by building child views from a layout description. The id of
 * the first bound data node picks which layout to use. setUiLayouts supplies the layout set and
 * resetBinding supplies the binding data; either change calls updateCurrentUiLayout. That method
 * resolves the layout directly by id or through an alias, removes the views it built before, and
 * rebuilds. buildUiLayout walks the layout tree recursively, creating components, areas and items
 * and applying their props. Each non-placeholder element is bound to the next "item" child of the
 * binding data.
 */
package com.dalnorix.aaa.app.render;

import android.text.TextUtils;

import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulProp;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Render.XulAreaRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulTaskCollector;
import com.dalnorix.xul.XulView;

import java.util.ArrayList;

public class CustomUiLayoutRender extends XulAreaRender {
	/**
	 * Holds the ui-layout and alias nodes that layouts are looked up in.
	 */
	XulDataNode _uiLayout;
	XulDataNode _bindingData;
	/**
	 * Layout resolved for the current binding; compared by identity to decide whether a rebuild is
	 * needed.
	 */
	XulDataNode _curUiLayout;
	/**
	 * Every view buildUiLayout created, nested ones included, so the next refresh can remove them
	 * all.
	 */
	ArrayList<XulView> _customView = new ArrayList<XulView>();

	public CustomUiLayoutRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}

	/**
	 * Maps the area type "custom-ui-layout" to this render in the factory.
	 */
	public static void register() {
		XulRenderFactory.registerBuilder("area", "custom-ui-layout", new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert view instanceof XulArea;
				return new CustomUiLayoutRender(ctx, (XulArea) view);
			}
		});
	}

	public void setUiLayouts(XulDataNode uiLayout) {
		// The same node again does nothing. A new node rebuilds only if the resolved layout
		// changes, because doLayout is false here.
		if (_uiLayout != uiLayout) {
			_uiLayout = uiLayout;
			updateCurrentUiLayout(false);
		}
	}

	@Override
	public void resetBinding() {
		// Only the first binding node counts; null or empty binding clears it.
		ArrayList<XulDataNode> bindingData = _view.getBindingData();
		if (bindingData == null || bindingData.isEmpty()) {
			setBindData(null);
		} else {
			setBindData(bindingData.get(0));
		}
	}

	private void setBindData(XulDataNode bindingData) {
		if (_bindingData != bindingData) {
			_bindingData = bindingData;
			// A new binding always rebuilds, even when the same layout resolves, because the items
			// must be bound again.
			updateCurrentUiLayout(true);
		}
	}

	private void updateCurrentUiLayout(boolean doLayout) {
		XulDataNode newLayout = null;
		XulDataNode bindingData = _bindingData;
		if (bindingData != null) {
			String id = bindingData.getAttributeValue("id");

			// Example: binding id "home" selects ui-layout[id=home]. If there is none,
			// alias[id=home] with ui-layout="g1" resolves to ui-layout[id=g1].
			newLayout = _uiLayout == null ? null : _uiLayout.selectNode("ui-layout", "[id=" + id + "]");

			if (newLayout == null) {
				XulDataNode alias = _uiLayout == null ? null : _uiLayout.selectNode("alias", "[id=" + id + "]");
				if (alias != null) {
					newLayout = _uiLayout == null ? null : _uiLayout.selectNode("ui-layout", "[id=" + alias.getAttributeValue("ui-layout") + "]");
				}
			}
		}

		boolean refresh = doLayout || newLayout != _curUiLayout;
		_curUiLayout = newLayout;
		if (refresh) {
			// Old views are removed even when no layout resolves, so a cleared binding or an
			// unknown id leaves the area empty.
			_area.removeChildren(_customView);
			for (XulView xulView : _customView) {
				if (xulView != null) {
					xulView.removeSelf();
				}
			}
			_customView.clear();
			if (bindingData != null && _curUiLayout != null) {
				_area.setAttr(XulPropNameCache.TagId.WIDTH, _curUiLayout.getAttributeValue("width"));
				_area.setAttr(XulPropNameCache.TagId.HEIGHT, _curUiLayout.getAttributeValue("height"));
				XulRenderContext renderContext = getRenderContext();
				// Returns after the old views are removed but before new ones are created.
				if (renderContext.isDestroyed()) {
					return;
				}
				XulRenderContext.XulCreator xulCreator = renderContext.newXulCreator();
				// One selector is shared across the whole recursion, so selectNext walks the item
				// list in layout order, through nested areas too.
				XulQuery.XulQueryContext itemSelector = XulQuery.compile("item");
				buildUiLayout(xulCreator, _area, newLayout, itemSelector, itemSelector.select(bindingData));
				xulCreator.finish();
				// Rebinds after creation so the new views pick up their binding contexts and the
				// default action callback.
				_area.getOwnerPage().rebindView(_area, getRenderContext().getDefaultActionCallback());
				_area.resetRender();
			}
		}
	}

	private void buildUiLayout(XulRenderContext.XulCreator xulCreator, XulArea container, XulDataNode curLayout,
							   XulQuery.XulQueryContext itemSelector, XulDataNode item) {
		for (XulDataNode layoutItem = curLayout.getFirstChild(); layoutItem != null; layoutItem = layoutItem.getNext()) {
			String uiType = layoutItem.getAttributeValue("type");
			XulView newUiElement = null;
			String layoutItemName = layoutItem.getName();
			String placeHolderType = layoutItem.getAttributeValue("placeholder");
			boolean placeholder = "true".equals(placeHolderType);

			// Once the items run out, the loop stops. Example: three non-placeholder elements and
			// two items means the third breaks, along with all siblings after it, placeholders
			// included.
			if (!placeholder && item == null) {
				break;
			}
			if ("component".equals(layoutItemName)) {
				XulArea component = xulCreator.createChildArea(container, "component");
				component.setAttr(XulPropNameCache.TagId.COMPONENT, uiType);
				newUiElement = component;
			} else if ("area".equals(layoutItemName)) {
				XulArea newContainer;
				if ("grid".equals(uiType)) {
					newContainer = xulCreator.createChildArea(container, "grid");
				} else if ("slider-v".equals(uiType)) {
					newContainer = xulCreator.createChildArea(container, "slider");
					newContainer.setAttr(XulPropNameCache.TagId.DIRECTION, "vertical");
				} else if ("slider-h".equals(uiType)) {
					newContainer = xulCreator.createChildArea(container, "slider");
					newContainer.setAttr(XulPropNameCache.TagId.DIRECTION, "horizontal");
				} else {
					// Any other type creates a plain area.
					newContainer = xulCreator.createChildArea(container, "");
				}
				newUiElement = newContainer;
			} else if ("item".equals(layoutItemName)) {
				XulItem newItem = xulCreator.createChildItem(container, uiType);
				newUiElement = newItem;
			}
			if (newUiElement != null) {
				_customView.add(newUiElement);

				newUiElement.setAttr(XulPropNameCache.TagId.X, layoutItem.getAttributeValue("x"));
				newUiElement.setAttr(XulPropNameCache.TagId.Y, layoutItem.getAttributeValue("y"));
				newUiElement.setAttr(XulPropNameCache.TagId.WIDTH, layoutItem.getAttributeValue("width"));
				newUiElement.setAttr(XulPropNameCache.TagId.HEIGHT, layoutItem.getAttributeValue("height"));
				String layoutItemClass = layoutItem.getAttributeValue("class");
				newUiElement.setClass(layoutItemClass);

				int attrCount = 0;
				// Only child nodes with a recognised name produce a prop; component, area and item
				// children fall through to the continue and are built by the recursive call.
				for (XulDataNode itemAttr = layoutItem.getFirstChild(); itemAttr != null; itemAttr = itemAttr.getNext(), attrCount += 1) {
					XulProp newProp;
					if ("attr".equals(itemAttr.getName())) {
						newProp = newUiElement.setAttr(itemAttr.getAttributeValue("name"), itemAttr.getValue());
					} else if ("style".equals(itemAttr.getName())) {
						newProp = newUiElement.setStyle(itemAttr.getAttributeValue("name"), itemAttr.getValue());
					} else if ("focus".equals(itemAttr.getName())) {
						String mode = itemAttr.getAttributeValue("mode");
						String priority = itemAttr.getAttributeValue("priority");
						newProp = xulCreator.createFocusProp(newUiElement, mode, priority);
					} else if ("focus_attr".equals(itemAttr.getName())) {
						// focus_* props go into indirect slot 1 and normal_* props into slot 0,
						// each with its own fixed priority.
						newProp = XulAttr.obtain(itemAttr.getAttributeValue("name"));
						newProp.setPriority(101711874);
						newUiElement.addIndirectProp((XulAttr) newProp, 1);
					} else if ("focus_style".equals(itemAttr.getName())) {
						newProp = XulStyle.obtain(itemAttr.getAttributeValue("name"));
						newProp.setPriority(101711874);
						newUiElement.addIndirectProp((XulStyle) newProp, 1);
					} else if ("normal_style".equals(itemAttr.getName())) {
						newProp = XulStyle.obtain(itemAttr.getAttributeValue("name"));
						newProp.setPriority(101711873);
						newUiElement.addIndirectProp((XulStyle) newProp, 0);
					} else if ("normal_attr".equals(itemAttr.getName())) {
						newProp = XulAttr.obtain(itemAttr.getAttributeValue("name"));
						newProp.setPriority(101711873);
						newUiElement.addIndirectProp((XulAttr) newProp, 0);
					} else {
						// "focused" is copied as a plain attribute; any other unknown node is
						// skipped.
						if ("focused".equals(itemAttr.getName())) {
							newUiElement.setAttr(itemAttr.getName(), itemAttr.getValue());
						}
						continue;
					}
	
					String value = itemAttr.getValue();
					// An empty value or binding leaves that part of the prop unset.
					if (!TextUtils.isEmpty(value)) {
						newProp.setValue(value);
					}
					String binding = itemAttr.getAttributeValue("binding");
					if (!TextUtils.isEmpty(binding)) {
						newProp.setBinding(binding);
					}
				}

				if (!placeholder) {
					ArrayList<XulDataNode> xulDataNodes = new ArrayList<XulDataNode>();
					xulDataNodes.add(item);
					// A non-placeholder element is bound to a one-node list holding its current
					// item.
					newUiElement.setBindingCtx("DUMMY", xulDataNodes);
				}

				if ("area".equals(layoutItemName)) {
					// The nested call starts with the same item, so an area and its first nested
					// non-placeholder share one item. The selector advances inside the call, so
					// the outer selectNext resumes after the items the children used.
					buildUiLayout(xulCreator, (XulArea) newUiElement, layoutItem, itemSelector, item);
				}
				if (!placeholder) {
					item = itemSelector.selectNext();
				}
			}
		}
	}

	/**
	 * Only delegates to the base area render.
	 */
	@Override
	public boolean collectPendingItems(XulTaskCollector xulTaskCollector) {
		return super.collectPendingItems(xulTaskCollector);
	}
}
