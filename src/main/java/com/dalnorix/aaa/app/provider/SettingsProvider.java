/*
 * Serves settings and menu data nodes for one data-provider target. Most types hand back a node
 * already stored in ProviderCacheManager, unchanged and possibly null. The FAQ type uses its
 * cached list when present. Otherwise it requests the list over HTTP, converts it with
 * createFaqList, delivers it and caches it, so later calls skip the request. The checks are
 * separate ifs, so when the type condition matches more than one constant, the operation built
 * last is returned.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class SettingsProvider extends TestProvider {
	public static final String TARGET_NAME = DP_SETTINGS;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new SettingsProvider());
	}
	/**
	 * Used as the log tag in the static createFaqList.
	 */
	private static String TAG = SettingsProvider.class.getSimpleName();

	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo)
			throws XulDataException {
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		// The type condition is tested against each constant in turn; if none matches, ret stays
		// null and no operation is returned.
		XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
		XulDataOperation ret = null;
		if (condition.test(DKV_TYPE_MAINPAGE_TOOLS)) {
			ret = new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					XulDataNode mainPageTools;
					mainPageTools = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_SETTINGS_MAIN_PAGE_TOOLS);
					ctx.deliverResult(callback, clauseInfo.getClause(), mainPageTools);
					return true;
				}
			};
		}
		if (condition.test(DKV_TYPE_TH_MAINPAGE_TOOLS)) {

			ret = new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					XulDataNode mainPageTools;
					mainPageTools = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_TH_MAIN_PAGE_FUNCTION);
					ctx.deliverResult(callback, clauseInfo.getClause(), mainPageTools);
					return true;
				}
			};
		}
		if (condition.test(DKV_TYPE_MAINPAGE_MENU)) {
			ret = new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					XulDataNode mainPageMenu;
					mainPageMenu = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_SETTINGS_MAIN_PAGE_MENU);
					ctx.deliverResult(callback, clauseInfo.getClause(), mainPageMenu);
					return true;
				}
			};
		}

		if (condition.test(DKV_TYPE_MAINPAGE_MENU_FOR_OLD)) {
			ret = new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					XulDataNode mainPageMenu;
					mainPageMenu = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_MAIN_MENU_FOR_OLD);
					ctx.deliverResult(callback, clauseInfo.getClause(), mainPageMenu);
					return true;
				}
			};
		}

		if (condition.test(DKV_TYPE_SERVICE_FAQ)) {
			ret = new XulDataOperation() {
				@Override
				public boolean exec(final XulDataCallback callback) throws XulDataException {
					final XulDataService.Clause clause = clauseInfo.getClause();
					final XulDataNode cachedFaqList = (XulDataNode) ProviderCacheManager.getCachedObject(
							CACHE_SETTINGS_FAQ);

					// A cached list is delivered at once. Otherwise the result or error is
					// delivered later from the response handler, and exec returns true in either
					// case.
					if (cachedFaqList != null) {
						ctx.deliverResult(callback, clause, cachedFaqList);

					} else {
						XulHttpStack.XulHttpResponseHandler responseHandler = new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
								// A non-200 status or a missing body is reported as error -1, and
								// a body that createFaqList cannot convert as -2; both go out
								// through deliverError.
								if (response.code == 200
										&& response.data != null) {
									final XulDataNode faqList = createFaqList(response.data);
									if (faqList != null) {
										ctx.deliverResult(callback, clause, faqList);
										// The list is cached only after a successful conversion,
										// so a failed request is tried again on the next call.
										ProviderCacheManager.cacheObject(CACHE_SETTINGS_FAQ, faqList);
										return 0;
									} else {
										clause.setError(-2, "invalid api data");
									}
								} else {
									clause.setError(-1, "api failed");
								}

								ctx.deliverError(callback, clause);
								return 0;
							}
						};
						XulHttpStack.newTask("n23_a_1").get(
								responseHandler);
					}
					return true;
				}
			};
		}

		// 获取用户中心菜单列表
		if (condition.test(DKV_TYPE_USERCENTER_MENU)) {
			ret = new XulDataOperation() {
				@Override
				public boolean exec(final XulDataCallback callback) throws XulDataException {
					final XulDataNode cachedFaqList = (XulDataNode) ProviderCacheManager.getCachedObject(
							CACHE_USERCENTER_PAGE_MENU);
					ctx.deliverResult(callback, clauseInfo.getClause(), cachedFaqList);
					return true;
				}
			};
		}
		return ret;
	}

	private static XulDataNode createFaqList(InputStream apiData) {
		try {
			XulDataNode faqData = XulDataNode.build(apiData);
			XulDataNode dataNode = XulDataNode.obtainDataNode("list");
			// Walks two levels, each top-level section and then each entry in it, flattening all
			// sections into one list in order.
			for (XulDataNode section = faqData.getFirstChild(); section != null; section = section.getNext()) {
				for (XulDataNode tmp = section.getFirstChild(); tmp != null; tmp = tmp.getNext()) {
					String question = tmp.getChildNodeValue("question");
					String answer = tmp.getChildNodeValue("answer");
					// Entries missing either a question or an answer are dropped; a section of
					// three entries with one blank answer adds two items.
					if (TextUtils.isEmpty(question) || TextUtils.isEmpty(answer)) {
						continue;
					}
					final XulDataNode node = dataNode.appendChild("item");
					// The question becomes the title attribute and the answer the node's value.
					node.setAttribute("title", question);
					node.setValue(answer);
				}
			}
			return dataNode;
		} catch (Exception e) {
			XulLog.e(TAG, e);
			return null;
		}
	}
}
