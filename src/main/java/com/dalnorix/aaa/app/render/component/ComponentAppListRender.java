/*
 * Fills a massive list with installed apps and keeps it in step with installs and removals.
 * startComponent loads the app list once, cloning each entry and giving it a random background.
 * hasLoaded guards that load, is cleared together with the list by releaseComponent, and gates the
 * AppListHelper listener so that events arriving before loading are ignored. onMassiveUpdated
 * reads item size and spacing from the enclosing component's test_data ext_info and sizes the page
 * layout and each item view. The listener is registered in the constructor and removed in destroy.
 */
package com.dalnorix.aaa.app.render.component;

import android.text.TextUtils;

import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.aaa.app.config.LauncherAppInfo;
import com.dalnorix.aaa.app.helper.AppListHelper;
import com.dalnorix.aaa.app.helper.template.BaseComponent;
import com.dalnorix.xul.Render.XulMassiveRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class ComponentAppListRender extends XulMassiveRender implements ComponentRenderIface, ComponentRenderIface.ComponentListener {
	private static final String TAG = ComponentAppListRender.class.getSimpleName();
	/**
	 * True between a completed startComponent and the next releaseComponent.
	 */
	private boolean hasLoaded = false;

	private static final String[] BG_IMGS = new String[]{
			"file:///.assets/images/main_new/app_bg_01.jpg",
			"file:///.assets/images/main_new/app_bg_02.jpg",
			"file:///.assets/images/main_new/app_bg_03.jpg",
			"file:///.assets/images/main_new/app_bg_04.jpg",
	};

	public ComponentAppListRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
		// The listener field initializer runs before this constructor body, so the registered
		// listener is not null.
		AppListHelper.getInstance().addListener(listener);
	}

	public static void register() {
		XulRenderFactory.registerBuilder("area", "custom-app-list", new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulArea);
				return new ComponentAppListRender(ctx, (XulArea) view);
			}
		});
	}

	@Override
	public void startComponent(XulUiBehavior baseBehavior) {
		XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(getView());
		if (!hasLoaded) {
			hasLoaded = true;
			XulDataNode dataNode = AppListHelper.getInstance().getAppList();
			for (XulDataNode app = dataNode.getFirstChild(); app != null; app = app.getNext()) {
				// Entries are cloned before the background child is added, so the helper's own
				// list is left unchanged.
				XulDataNode appItem = app.makeClone();
				// A random value from 0 to 99 taken modulo the four images gives an index from 0
				// to 3; for example, 0.537 gives 53, index 1, the second image.
				int index = (int) (Math.random() * 100) % BG_IMGS.length;
				appItem.appendChild("bg_img", BG_IMGS[index]);
				wrapper.addItem(appItem);
			}
			wrapper.syncContentView();
		}
	}

	/**
	 * These item callbacks return false for every event.
	 */
	@Override
	public boolean onItemClick(final XulView view, XulDataNode dataNode, BaseBehavior behavior) {
		return false;
	}

	@Override
	public boolean onItemFocus(XulView view, XulDataNode dataNode, BaseBehavior behavior) {
		return false;
	}

	@Override
	public boolean onMassiveUpdate(XulView view, XulDataNode dataNode, BaseBehavior behavior) {
		return false;
	}

	@Override
	public boolean onBindingFinished(XulView view, XulDataNode dataNode, BaseBehavior behavior) {
		return false;
	}

	public void onMassiveUpdated() {
		XulLog.d(TAG, "onMassiveUpdated");

		// The nearest ancestor with class custom_component holds test_data, which is parsed to
		// reach ext_info.
		final XulArea custom_component = getView().findParentByClass("custom_component");
		String test_data = custom_component.getAttrString("test_data");
		XulDataNode extInfo=BaseComponent.paresAction("",test_data).getChildNode("ext_info");
		final XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(getView());
		int content_height=XulUtils.tryParseInt(custom_component.getAttrString("height"));
		// Item width, height and padding default to 205, 205 and 20 when ext_info leaves them
		// empty.
		String width=TextUtils.isEmpty(extInfo.getChildNodeValue("item_width"))?"205":extInfo.getChildNodeValue("item_width");
		final int item_width=XulUtils.tryParseInt(width);
		String height=TextUtils.isEmpty(extInfo.getChildNodeValue("item_height"))?"205":extInfo.getChildNodeValue("item_height");
		final int item_height=XulUtils.tryParseInt(height);
		String padding=TextUtils.isEmpty(extInfo.getChildNodeValue("item_padding"))?"20":extInfo.getChildNodeValue("item_padding");
		final int item_padding=XulUtils.tryParseInt(padding);
		int x=XulUtils.tryParseInt(custom_component.getAttrString("x"));
		int itemNum=wrapper.itemNum();
		// Rows per column is how many items fit in the component height, at least one; the page
		// then needs the rounded-up column count plus one extra column. With a height of 430, an
		// item height of 205 and 7 items, that is 2 rows, 4 columns and 5 with the extra one.
		int rowNum=Math.max(1, content_height/item_height);
		int pageCount=itemNum/rowNum+(itemNum%rowNum==0?0:1);
		pageCount=pageCount+1;
		XulArea page_layout= custom_component.findParentByClass("page_layout");
		// Continuing the example with a width of 205, padding of 20 and x of 100, the page width
		// is 5*205 + 4*20 + 100 = 1205.
		int pageWidth=pageCount*item_width+(pageCount-1)*item_padding+x;
		page_layout.setAttr("width", String.valueOf(pageWidth));
		page_layout.resetRender();
		XulLog.d(TAG,"onMassiveUpdated,pageWidth:"+pageWidth);
		wrapper.eachItem(new DataItemIterator() {
			@Override
			public void onDataItem(int idx, XulDataNode node) {
				XulView itemView = wrapper.getItemView(idx);
				if (itemView != null) {
					itemView.setAttr("width", String.valueOf(item_width));
					itemView.setAttr("height",String.valueOf(item_height));
					// The margin string is "0,0,padding,padding".
					itemView.setStyle("margin",new StringBuffer("0,0,").append(item_padding).append(",").append(item_padding).toString());
					itemView.resetRender();
				}
			}
		});
	}

	@Override
	public void destroy() {
		super.destroy();
		if (listener != null) {
			AppListHelper.getInstance().removeListener(listener);
		}
	}

	@Override
	public void releaseComponent() {
		hasLoaded=false;
		XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(getView());
		wrapper.clear();
	}


	private AppListHelper.AppListHelperListener listener = new AppListHelper.AppListHelperListener() {
		@Override
		public void onAddApp(LauncherAppInfo appInfo) {
			if (appInfo == null || !hasLoaded) {
				return;
			}
			XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(getView());
			if (wrapper != null) {
				XulDataNode dataNode = AppListHelper.getInstance().parse(appInfo);
				int index = (int) (Math.random() * 100) % BG_IMGS.length;
				dataNode.appendChild("bg_img", BG_IMGS[index]);
				// New apps go to the front of the list.
				wrapper.addItem(0, dataNode);
				wrapper.syncContentView();
			}
		}

		@Override
		public void onRemoveApp(final LauncherAppInfo appInfo) {
			if (appInfo == null || !hasLoaded) {
				return;
			}
			XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(getView());
			if (wrapper != null) {
				final int[] index = new int[]{-1};
				// The scan does not stop early, so if several entries share the package name the
				// last one is the one removed; each event removes at most one item.
				wrapper.eachItem(new DataItemIterator() {
					@Override
					public void onDataItem(int idx, XulDataNode node) {
						String packageName = node.getAttributeValue("package_name");
						if (appInfo.getPackageName().equals(packageName)) {
							index[0] = idx;
						}
					}
				});
				if (index[0] >= 0) {
					wrapper.removeItem(index[0]);
				}
			}
		}
	};

}
