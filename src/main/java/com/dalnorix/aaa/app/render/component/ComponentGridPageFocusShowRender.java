/*
 * Renders a vertical wrapping grid that lets only a set number of items through and shows the
 * first of them in a large view with id "big_show". startComponent reads the cap before the base
 * class starts, and filter counts items against it in a shared counter. fillPosterInfo copies
 * another view's text and img.2 into that same large view.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

/**
 * 垂直换行列表，单一级别结构
 */
public class ComponentGridPageFocusShowRender extends ComponentListPageRender {

	public static final String RENDER_TYPE = "custom-grid-page-vertical-focus-show";
	private XulView focusView;
	private int showNum = 0;
	private int num = 0;

	public ComponentGridPageFocusShowRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}

	public static void register() {
		XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView area) {
				assert area instanceof XulArea;
				return new ComponentGridPageFocusShowRender(ctx, (XulArea) area);
			}
		});
	}

	@Override
	public void startComponent(XulUiBehavior baseBehavior) {
		XulView view = getView();
		//获取组件接口中的数据
		XulDataNode bindingData = view.getBindingData(0);
		// No bound data gives a cap of 6. A missing or unparsable recom_limits gives 0, which
		// filter treats as no cap.
		if (bindingData != null) {
			//获取show_num
			showNum = XulUtils.tryParseInt(bindingData.getChildNodeValue("recom_limits"), 0);
		} else {
			showNum = 6;
		}
		super.startComponent(baseBehavior);
	}

	@Override
	public void fillPosterInfo(XulView view) {
		initView();
		String name = view.getAttrString("text");
		String image = view.getAttrString("img.2");

		focusView.setAttr("text", name);
		focusView.setAttr("img.2", image);
		focusView.resetRender();


	}

	@Override
	protected void initView() {
		super.initView();
		XulView xulView = getView();
		// The lookup runs once, and later calls reuse the cached view.
		if (focusView == null) {
			focusView = xulView.findItemById("big_show");
		}
	}

	@Override
	protected boolean filter(XulDataNode item) {
		boolean isFilter = false;
		if (showNum != 0) {
			// The focus view is filled only while num is still 0, that is, for the first item
			// counted.
			if (num == 0) {
				initView();
				XulQuery.XulQueryContext query;
				XulDataNode mainImage = null;
				XulDataNode vImage = null;
				XulDataNode hImage = null;
				query = XulQuery.compile("posters", "image", "[type=main]");
				mainImage = query.select(item);

				query = XulQuery.compile("posters", "image", "[type=vertical]");
				vImage = query.select(item);

				query = XulQuery.compile("posters", "image", "[type=horizontal]");
				hImage = query.select(item);

				String mainImageStr = mainImage == null ? null : mainImage.getValue();
				String vImageStr = vImage == null ? null : vImage.getValue();
				String hImageStr = hImage == null ? null : hImage.getValue();
				// The candidates go to selectFirstNotEmptyString in horizontal, main, vertical
				// order. The result replaces the main node's value only when that node exists.
				mainImageStr = DataModelUtils.selectFirstNotEmptyString(hImageStr, mainImageStr, vImageStr);

				if (mainImage != null) {
					mainImage.setValue(mainImageStr);
				}

				String name = item.getChildNodeValue("name");
				focusView.setAttr("text", name);
				focusView.setAttr("img.2", "scale:" + mainImageStr);
				focusView.resetRender();
			}
			// With showNum 6, items one to six pass and raise num to 6, and each later item
			// returns true.
			if (num < showNum) {
				isFilter = false;
				num++;
			} else {
				isFilter = true;//如果不为0且不满足条件，就循环下一次判断
			}
		}
		return isFilter;
	}
}
