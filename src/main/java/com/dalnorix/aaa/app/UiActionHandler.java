/*
 * Turns act codes from bound XUL data into navigation. A click filter reads the action node, and
 * invokeUiAction maps the act through prepareUiAction to a page id and opens it, or handles acts
 * that have no page directly. prefetchDataByUiAction resolves the same mapping ahead of time and
 * calls the target behavior's static doPrefetch. The remaining helpers serialize a data node tree
 * into an XML-style string so an action can be handed to the template page.
 */
package com.dalnorix.aaa.app;

import android.text.TextUtils;

import com.dalnorix.aaa.app.helper.PluginHelper;
import com.dalnorix.aaa.app.helper.template.BaseComponent;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class UiActionHandler {
	private static final String TAG = UiActionHandler.class.getSimpleName();

	public static void handleUiAction(final XulUiBehavior uiBehavior) {
		uiBehavior.xulAddActionFilter(new XulUiBehavior.XulActionFilter() {
			@Override
			public boolean accept(XulView view, String eventName, String eventPath, String command, Object userdata) {
				// Only click events with the doUiAction command are handled; returning false
				// leaves every other event to the remaining filters.
				if (!("click".equals(eventName)
						&& "doUiAction".equals(command))) {
					return false;
				}
				try {
					// Takes the "action" child of the view's first bound data node. A view without
					// binding data throws here; the error is logged and the event is not consumed.
					XulDataNode actionNode = view.getBindingData().get(0).getChildNode("action");
					invokeUiAction(uiBehavior, actionNode);
					return true;
				} catch (Exception e) {
					XulLog.e(TAG, e);
				}
				return false;
			}
		});
	}

	/**
	 * Returns the page id for acts that open a page and null for every other act. extParams is not
	 * read here.
	 */
	static String prepareUiAction(String act, XulDataNode extParams) {
		String pageToOpen = null;
		if ("m_open_movie_ticket".equals(act)) {
			pageToOpen = "page_my_cards";
		} else if ("m_open_exchange_card_page".equals(act)) {
			pageToOpen = "page_exchange";
		} else if ("m_open_buy_vip_page".equals(act)) {
			pageToOpen = "page_usercenter_product_list";
		} else if ("m_open_web".equals(act) || "m_open_app_store".equals(act)) {
			pageToOpen = "page_ext_web";
		} else if ("m_user_manager_page".equals(act) || "m_open_user_order_page".equals(act)) {
			// handled directly by invokeUiAction, no page to open
		} else if ("m_open_template_data_page".equals(act)) {
			pageToOpen = "page_template";
		} else if ("m_consumption_history".equals(act)) {
			pageToOpen = "page_my_consumption";
		}
		return pageToOpen;
	}

	static void postInvokeUiAction(String act, XulDataNode cachedExtParams, XulUiBehavior uiBehavior) {
	}

	public static void invokeUiAction(XulUiBehavior uiBehavior, XulDataNode action) {
		XulDataNode actionsClone = null;
		// An "actions" wrapper holds several actions. The whole wrapper is cloned so its
		// normalAction can later be passed to the template page, and loadingAction (or a plain
		// action child) is the one run now.
		if ("actions".equals(action.getName())) {
			actionsClone = action.makeClone();
			action = action.getChildNode("loadingAction", "action");
		}
		XulDataNode actNode = action.getChildNode("act");


		String act = actNode.getValue();
		// ext_info is cloned before source_path is appended, so the bound data node is not
		// modified.
		XulDataNode extParams = action.getChildNode("ext_info").makeClone();
		XulLog.i(TAG, "invoke UiAction:%s", act);
		extParams.appendChild("source_path", uiBehavior.xulGetCurPageId());

		String pageToOpen;
		pageToOpen = prepareUiAction(act, extParams);
		// Acts without a page are handled here; any act not named below, including
		// m_open_user_order_page, is passed to openThirdApp.
		if (pageToOpen == null) {
			//没有对应的页面，则去相关的action处理
			if ("m_user_manager_page".equals(act)) {
				openUserCenter(extParams);
			} else if ("m_clear_the_cache".equals(act)) {
				XulCacheCenter.clear();
			} else if ("m_open_plugin_page".equals(act)) {
				new PluginHelper().openPlugin(uiBehavior, extParams);
			} else {
				UiManager.openThirdApp(act, extParams);
			}
		} else if (pageToOpen.length() != 0) {
			//有对应的页面，则执行跳转
			//如果是跳转至数模版页面，则将两个action的数据都写入给模版页面
			if ("page_template".equals(pageToOpen)) {
				// Gives the template page both the loading action's ext_info and the wrapper's
				// normalAction.
				if (actionsClone != null) {
					extParams.appendChild(actionsClone.getChildNode("normalAction"));
				}
				dealOpenTemplate(extParams, act);
			} else {
				XulLog.i(TAG, "need bigData report: player release");
				UiManager.openUiPage(pageToOpen, extParams);
			}
		}

		postInvokeUiAction(act, extParams, uiBehavior);
	}

	private static void openUserCenter(XulDataNode extParams) {
		UiManager.openUiPage("page_user_center", extParams);
	}

	/**
	 * Finds the page an action would open and, if that page's behavior class has a public static
	 * doPrefetch(XulDataService, XulView, XulDataNode), calls it. Every failed lookup returns
	 * without prefetching.
	 */
	public static void prefetchDataByUiAction(XulDataService dataService, XulView view, XulDataNode action) {
		XulDataNode actionFromData = null;
		ArrayList<XulDataNode> datas = view.getBindingData();
		if (datas == null || datas.isEmpty()) {
			//不是绑定到数据上的按钮，因此不能预拉取数据
		} else {
			XulDataNode data = datas.get(0);
			XulDataNode template = data.getChildNode("action_loading");
			String actionFromLoading = "";
			// An action_loading template with a non-empty action attribute replaces the passed
			// action. Its act comes from that attribute and its ext_info is built from the
			// template's arg_list.
			if (template != null) {
				actionFromLoading = template.getAttributeValue("action");
			}
			if (!TextUtils.isEmpty(actionFromLoading)) {
				actionFromData = XulDataNode.obtainDataNode("action");

				actionFromData.appendChild("act", actionFromLoading);
				if (template != null) {
					XulDataNode extInfo = BaseComponent.createExtInfo(template.getChildNode("arg_list"), actionFromLoading);
					actionFromData.appendChild(extInfo);
				}
			}
		}

		if (actionFromData != null) {
			action = actionFromData;
		}

		XulDataNode actNode = action.getChildNode("act");


		String act = actNode.getValue();
		XulDataNode extParams = action.getChildNode("ext_info").makeClone();

		XulLog.i(TAG, "prefetchDataByUiAction:%s", act);

		String pageToOpen = prepareUiAction(act, extParams);

		// Acts without a page, such as m_clear_the_cache, have nothing to prefetch.
		if (TextUtils.isEmpty(pageToOpen)) {
			return;
		}
		UiManager.UiPageInfo pageInfo = UiManager.getPageInfo(pageToOpen);
		if (pageInfo == null || TextUtils.isEmpty(pageInfo.behavior)) {
			return;
		}

		Class cls = XulBehaviorManager.obtainBehaviorClass(pageInfo.behavior);
		if (cls == null) {
			return;
		}
		Method m = null;
		try {
			// A missing method throws here; the empty catch leaves m null, which ends the prefetch
			// below.
			m = cls.getMethod("doPrefetch", XulDataService.class, XulView.class, XulDataNode.class);
			// doPrefetch is invoked without an instance, so it must be public static
			if (!Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers())) {
				m = null;
			}
		} catch (Exception e) {
		}

		if (m == null) {
			return;
		}

		try {
			// A null receiver works because the method was checked to be static.
			m.invoke(null, dataService, view, action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理数模版页面
	 */
	private static void dealOpenTemplate(XulDataNode extInfo, String from) {
		// The normalAction node is serialized and appended again under the same name as a string,
		// so the template page gets it as text.
		XulDataNode normalActionData = extInfo.getChildNode("normalAction");
		if (normalActionData != null) {
			String normalAction = dataNodeToString(normalActionData);
			if (!TextUtils.isEmpty(normalAction)) {
				extInfo.appendChild("normalAction", normalAction);
			}
		}

		// The clone carries the originating act as "from" and leaves extInfo without that child.
		XulDataNode cloneExtInfo = extInfo.makeClone();
		cloneExtInfo.appendChild("from", from);
		UiManager.openUiPage("page_template", cloneExtInfo);
	}


	/**
	 * 将xulDataNode的数据转换为xml格式的字符串
	 */
	public static String dataNodeToString(XulDataNode xdn) {
		// Writes the node as an element, its children recursively first and then its own value.
		// For example, node a with child b of value "1" gives "<a><b>1</b></a>". A value that is
		// null or the text "null" is left out, and a null node returns null.
		StringBuilder sb = null;
		if (xdn != null) {
			XulDataNode tmp = xdn.makeClone();
			sb = new StringBuilder();
			sb.append("<");
			String name = tmp.getName();
			sb.append(name);
			sb.append(">");
			if (tmp.hasChild()) {
				XulDataNode firstChild = tmp.getFirstChild();
				while (firstChild != null) {
					getChildrenXmlString(sb, firstChild.makeClone());
					firstChild = firstChild.getNext();
				}
			}
			String value = tmp.getValue();
			if (!"null".equals(value) && value != null) {
				sb.append(value + "");
			}
			sb.append("</" + name + ">");
		}
		return sb == null ? null : sb.toString();
	}


	/**
	 * 获取所有孩子节点数据，并打成xml格式
	 */
	private static void getChildrenXmlString(StringBuilder sb, XulDataNode data) {
		// Same element format as dataNodeToString; a null node or builder writes nothing.
		if (data != null && sb != null) {
			sb.append("<");
			String name = data.getName();
			sb.append(name + "");
			sb.append(">");
			if (data.hasChild()) {
				XulDataNode child = data.getFirstChild();
				while (child != null) {
					getChildrenXmlString(sb, child.makeClone());
					child = child.getNext();
				}
			}
			String value = data.getValue();
			if (!"null".equals(value) && value != null) {
				sb.append(value + "");
			}
			sb.append("</" + name + ">");
		}
	}

}
