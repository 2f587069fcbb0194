/*
 * Handles ad lookups for the data service in two steps, chosen by the clause's type condition:
 * resolving an ad position id from category, media and video-index conditions, or fetching ad info
 * for a given ad position id. execQueryClause only picks a branch and builds an operation, and
 * nothing is requested until the service calls its exec. Each exec sends one HTTP GET. The handler
 * parses the body into an XulDataNode and either delivers it as the clause's result or reports an
 * error on that same clause.
 */
package com.dalnorix.aaa.app.provider;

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

public class GetAdInfoByAdPosProvider extends TestProvider {
	public final static String TARGET_NAME = DP_GET_AD_INFO;

	/**
	 * Registers one shared instance under TARGET_NAME so the data service can route matching
	 * queries to this provider.
	 */
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new GetAdInfoByAdPosProvider());
	}

	@Override
	public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulDataOperation operation;
		String type = clauseInfo.getConditionValue(DK_TYPE);
		// A type other than "get_ad_pos_id", including an absent one, falls through to the ad-info
		// branch, which reads its position id from the DK_AD_POS_ID condition.
		if ("get_ad_pos_id".equals(type)) {
			operation = getAdPosId(ctx, clauseInfo);
		} else {
			XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_AD_POS_ID);
			String adPosId = actionCondition.getValue();
			operation = getAdInfo(ctx, clauseInfo, adPosId);
		}
		return operation;
	}

	private XulDataOperation getAdPosId(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				// Category and media ids arrive as single condition strings, and DataModelUtils
				// parses them into objects whose fields become separate query parameters.
				final DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(clauseInfo.getConditionValue("_categoryId"));
				final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(clauseInfo.getConditionValue("_mediaId"));
				XulHttpStack.newTask("n7_a_2")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_index_playbill_id", clauseInfo.getConditionValue("video_index"))
						.addQuery("nns_video_type", mediaId.videoTypeId())
						.addQuery("nns_media_assets_id", categoryId.assetId)
						.addQuery("nns_category_id", categoryId.categoryId)
						.get(new XulHttpStack.XulHttpResponseHandler() {

							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
								// Only a 200 with a body can succeed. A 200 whose body throws
								// while parsing, or builds to null, reaches the deliverError below
								// without an error code set. Any other status sets code -1 and the
								// message first.
								if (response.code == 200 && response.data != null) {
									try {
										XulDataNode dataNode = XulDataNode.build(response.data);
										if (dataNode != null) {
											ctx.deliverResult(callback, clause, dataNode);
											return 0;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									ctx.deliverError(callback, clause);
								} else {
									clause.setError(-1, "获取广告位id失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				// Returns true as soon as the request is issued; the outcome reaches the callback
				// only through the handler above.
				return true;
			}
		};
	}

	/**
	 * Same request-and-deliver flow as getAdPosId, keyed only by adPosId, which was read from the
	 * clause when execQueryClause built this operation.
	 */
	private XulDataOperation getAdInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String adPosId) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.newTask("n7_a_3").addQuery("nns_ad_pos_id", adPosId).get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode serverData = XulDataNode.build(response.data);
								if (serverData != null) {
									ctx.deliverResult(callback, clause, serverData);
									return 0;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							ctx.deliverError(callback, clause);
						} else {
							clause.setError(-1, "获取广告信息失败");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}
}
