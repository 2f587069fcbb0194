/*
 * Serves read queries, verb 1, for live page templates in three forms chosen by the action
 * condition: the full layout list, templates for a set of media assets, or one template instance.
 * Each form returns an operation whose exec sends one HTTP GET. The handler builds an XulDataNode
 * from the body and delivers it, setting -1 when the body is missing and -2 when parsing or
 * reshaping throws. The full list is reshaped through parseLayoutDataNode and parseMosaicDataNode.
 * The per-asset form also stores each asset's template list through ProviderCacheManager before
 * delivering.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

import java.util.ArrayList;
import java.util.Arrays;

public class LiveTemplatesProvider extends TestProvider {
	public final static String TARGET_NAME = DP_LIVE_TEMPLATE;

	/**
	 * Each instance subscribes itself to the default message center while it is being built.
	 */
	public LiveTemplatesProvider() {
		XulMessageCenter.getDefault().register(this);
	}

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new LiveTemplatesProvider());
	}

	@Override
	public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulDataOperation operation = null;
		// Any verb other than 1 gets null, so this provider answers only that verb.
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_ACTION);
		if (actionCondition != null) {
			if (actionCondition.test(DKV_ACT_GET_LIVE_TEMPLATES)) {
				operation = getLiveTemplates(ctx, clauseInfo);
			} else if (actionCondition.test(DKV_ACT_GET_TEMPLATES_BY_ASSISTS)) {
				String mediaAssetIds = clauseInfo.getConditionValue("media_assets_id");
				// An empty or absent media_assets_id yields no operation instead of a request with
				// no assets.
				if (!TextUtils.isEmpty(mediaAssetIds)) {
					operation = getLiveTemplatesByAssists(ctx, clauseInfo, mediaAssetIds);
				}
			} else if (actionCondition.test(DKV_ACT_GET_TEMPLATES_BY_TEMPLATE)) {
				final String templateId = clauseInfo.getConditionValue("template_id");
				final String templateInstanceId = clauseInfo.getConditionValue("template_instance_id");
				// Template and instance ids are forwarded as read, with no emptiness check.
				operation = getLiveTemplatesByTemplate(ctx, clauseInfo, templateId, templateInstanceId);
			}
		}
		return operation;
	}

	private XulDataOperation getLiveTemplatesByTemplate(XulDataServiceContext ctx, XulClauseInfo clauseInfo, final String templateId, final String templateInstanceId) {
		XulDataOperation dataCollection = new XulDataOperation() {
			// The clause is captured when the operation is created, not when exec runs.
			public XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n36_a_1")
						.addQuery("nns_template_id", templateId)
						.addQuery("nns_instance_id", templateInstanceId)
						.addQuery("nns_time_zone", 8)
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
								// The status code is not checked here; any non-null body is parsed
								// and delivered.
								if (response.data == null) {
									clause.setError(-1, "response data is null");
									ctx.deliverError(callback, clause);
								} else {
									try {
										final XulDataNode dataNode = XulDataNode.build(response.data);
										ctx.deliverResult(callback, clause, dataNode);
									} catch (Exception e) {
										e.printStackTrace();
										clause.setError(-2, "parse info error");
										ctx.deliverError(callback, clause);
									}
								}
								return 0;
							}
						});
				return true;
			}
		};
		return dataCollection;
	}

	private XulDataOperation getLiveTemplatesByAssists(XulDataServiceContext ctx, XulClauseInfo clauseInfo, final String mediaAssetIds) {
		XulDataOperation dataCollection = new XulDataOperation() {
			public XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n36_a_7")
						.addQuery("nns_media_assets_id", mediaAssetIds)
						.addQuery("nns_time_zone", 8)
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
								if (response.data == null) {
									clause.setError(-1, "response data is null");
									ctx.deliverError(callback, clause);
								} else {
									try {
										final XulDataNode dataNode = XulDataNode.build(response.data);
										// Caching runs before delivery. If it throws, the catch
										// reports -2 and nothing is delivered, though entries
										// cached before the failure remain.
										parseTemplatesByAssists(mediaAssetIds, dataNode);
										ctx.deliverResult(callback, clause, dataNode);
									} catch (Exception e) {
										e.printStackTrace();
										clause.setError(-2, "parse info error");
										ctx.deliverError(callback, clause);
									}
								}
								return 0;
							}
						});
				return true;
			}
		};
		return dataCollection;
	}

	private XulDataOperation getLiveTemplates(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
		XulDataOperation dataCollection = new XulDataOperation() {
			public XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.XulHttpTask httpStack = XulHttpStack.newTask("n36_a_6");
				httpStack.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						if (response.data == null) {
							clause.setError(-1, "response data is null");
							ctx.deliverError(callback, clause);
						} else {
							try {
								XulDataNode dataNode = XulDataNode.build(response.data);
								XulDataNode layoutRoot = XulDataNode.obtainDataNode("layouts");
								// Each top-level child becomes one layout. Children without an id
								// or without children of their own are skipped.
								for (XulDataNode metaData = dataNode.getFirstChild(); metaData != null; metaData = metaData.getNext()) {
									String id = metaData.getAttributeValue("id");
									String name = metaData.getAttributeValue("name");
									if (!TextUtils.isEmpty(id) && metaData.hasChild()) {
										layoutRoot.appendChild(parseLayoutDataNode(metaData, id, name));
									}
								}
								ctx.deliverResult(callback, clause, layoutRoot);
							} catch (Exception ex) {
								ex.printStackTrace();
								clause.setError(-2, "parse info error");
								ctx.deliverError(callback, clause);
							}
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataCollection;
	}

	private XulDataNode parseLayoutDataNode(XulDataNode metaData, String id, String name) {
		XulDataNode layoutDataNode = XulDataNode.obtainDataNode("layout");
		layoutDataNode.setAttribute("id", id);
		layoutDataNode.setAttribute("name", name);
		// Every child of the layout entry becomes a page that copies its id and name, even if it
		// yields no mosaics.
		for (XulDataNode pageData = metaData.getFirstChild(); pageData != null; pageData = pageData.getNext()) {
			XulDataNode pageNode = XulDataNode.obtainDataNode("page");
			pageNode.setAttribute("id", pageData.getAttributeValue("id"));
			pageNode.setAttribute("name", pageData.getAttributeValue("name"));
			// The walk starts at the first item_data child and then follows every later sibling
			// whatever its name. Only siblings with children become mosaics.
			for (XulDataNode itemData = pageData.getChildNode("item_data"); itemData != null; itemData = itemData.getNext()) {
				if (itemData.hasChild()) {
					pageNode.appendChild(parseMosaicDataNode(itemData));
				}
			}
			layoutDataNode.appendChild(pageNode);
		}
		return layoutDataNode;
	}

	/**
	 * Builds one mosaic node with images, name, layout, action and ext_info children, converting
	 * the item's field names into the ones the layout expects.
	 */
	private XulDataNode parseMosaicDataNode(XulDataNode itemData) {
		XulDataNode mosaicDataNode = XulDataNode.obtainDataNode("mosaic");
		XulDataNode images = mosaicDataNode.appendChild("images");
		images.setAttribute("img_default", itemData.getAttributeValue("img_default"));
		images.setAttribute("img_focus", itemData.getAttributeValue("img_focus"));
		images.setAttribute("img_select", itemData.getAttributeValue("img_select"));
		mosaicDataNode.appendChild("name", itemData.getAttributeValue("name"));
		XulDataNode layoutDataNode = mosaicDataNode.appendChild("layout");
		// p_left, p_top, p_width and p_height become x, y, w and h. Without a layout child the
		// item still gets an empty layout node.
		XulDataNode cmsLayoutDataNode = itemData.getChildNode("layout");
		if (cmsLayoutDataNode != null) {
			layoutDataNode.setAttribute("x", cmsLayoutDataNode.getAttributeValue("p_left"));
			layoutDataNode.setAttribute("y", cmsLayoutDataNode.getAttributeValue("p_top"));
			layoutDataNode.setAttribute("w", cmsLayoutDataNode.getAttributeValue("p_width"));
			layoutDataNode.setAttribute("h", cmsLayoutDataNode.getAttributeValue("p_height"));
		}
		XulDataNode actionDataNode = mosaicDataNode.appendChild("action");
		actionDataNode.appendChild("act", itemData.getChildNodeValue("action"));
		XulDataNode extInfo = actionDataNode.appendChild("ext_info");
		XulDataNode argListDataNode = itemData.getChildNode("arg_list");
		// Each arg_list entry's k/v pair is copied into ext_info, and entries with an empty key
		// are skipped. For example, k=video_id, v=abc adds ext_info/video_id=abc and also
		// video_id=abc directly on the mosaic, as does track_index.
		for (XulDataNode argListItemDataNode = argListDataNode == null ? null : argListDataNode.getFirstChild(); argListItemDataNode != null; argListItemDataNode = argListItemDataNode.getNext()) {
			final String key = argListItemDataNode.getChildNodeValue("k");
			String value = argListItemDataNode.getChildNodeValue("v");
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			extInfo.appendChild(key, value);

			if (key.equals("video_id") || key.equals("track_index")) {
				mosaicDataNode.appendChild(key, value);
			}
		}
		return mosaicDataNode;
	}

	/**
	 * Caches each asset's template list under "template_" plus its asset id and optional category
	 * id. The ids come from the pipe-separated request string mediaAssetIds.
	 */
	private void parseTemplatesByAssists(String mediaAssetIds, XulDataNode dataNode) {
		// 响应中没有的媒资缓存一个空的模板列表
		ArrayList<String> list = new ArrayList<String>();
		// For example, "a1|a2#c2" splits into the list [a1, a2#c2].
		list.addAll(Arrays.asList(mediaAssetIds.split("\\|")));
		XulDataNode assetCategoryDataNode = dataNode.getFirstChild();
		for (; assetCategoryDataNode != null; assetCategoryDataNode = assetCategoryDataNode.getNext()) {
			String assetId = assetCategoryDataNode.getAttributeValue("asset_id");
			String categoryId = assetCategoryDataNode.getAttributeValue("category_id");
			if (TextUtils.isEmpty(assetId)) {
				continue;
			}
			// This builds the id in the same form as the request list: asset_id a2 with
			// category_id c2 gives "a2#c2" and key "template_a2#c2"; with no category it is just
			// "a2".
			String assetCategoryId = assetId + (TextUtils.isEmpty(categoryId) ? "" : ("#" + categoryId));
			String key = "template_" + assetCategoryId;
			// Removes only the first equal entry, and does nothing for an id the request did not
			// list, though that id is still cached below.
			list.remove(assetCategoryId);
			// Only the first child of the entry is cached as that asset's template list.
			ProviderCacheManager.cacheObject(key, assetCategoryDataNode.getFirstChild());
		}

		// Continuing the example, if the reply holds only a2#c2, then template_a1 is cached as a
		// fresh meta_data_list node with no children.
		for (String asset : list) {
			String key = "template_" + asset;
			XulDataNode itemDataNode = XulDataNode.obtainDataNode("meta_data_list");
			ProviderCacheManager.cacheObject(key, itemDataNode);
		}
	}
}
