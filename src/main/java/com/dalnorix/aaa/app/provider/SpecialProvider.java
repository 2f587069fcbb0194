/*
 * Serves special-topic data in two ways: a one-shot query for the topic's online data and a paged
 * pull of the topic's item list. Both entry points require an action condition and a special id
 * condition, and throw a XulDataException when either is absent. Actions they do not handle are
 * passed to the parent provider. The pull path builds an HTTP pull collection that asks for one
 * page at a time and converts each XML page into "item" nodes through getListData.
 */
package com.dalnorix.aaa.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class SpecialProvider extends TestProvider {
	public static final String TARGET_NAME = DP_SPECIAL;
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new SpecialProvider());
	}

	public SpecialProvider() {
	}


	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Both conditions are fetched up front because every action handled here needs the special
		// id.
		XulClauseInfo.Conditions conditionsAction = clauseInfo.getCondition(DK_ACTION);
		XulClauseInfo.Conditions conditionsSpecialID = clauseInfo.getCondition(DK_SPECIAL_ID);

		if (conditionsAction == null) {
			throw new XulDataException("action is required");
		}
		if (conditionsSpecialID == null) {
			throw new XulDataException("speical id is required");
		}
		// Only the online action is handled here; any other action goes to the parent's query
		// handling.
		if (conditionsAction.test(DKV_ACT_SPECIAL_ONLINE)) {
			return getSpecialOnline(ctx, clauseInfo, conditionsSpecialID.getValue());
		}
		// Reached for any other action, with both conditions already known to be present.
		return super.execQueryClause(ctx, clauseInfo);
	}

	@Override
	public XulDataOperation execPullClause(XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Same checks as the query path, so a pull clause without an action or special id fails
		// before anything is requested.
		XulClauseInfo.Conditions conditionsAction = clauseInfo.getCondition(DK_ACTION);
		XulClauseInfo.Conditions conditionsSpecialID = clauseInfo.getCondition(DK_SPECIAL_ID);

		if (conditionsAction == null) {
			throw new XulDataException("action is required");
		}
		if (conditionsSpecialID == null) {
			throw new XulDataException("speical id is required");
		}
		XulDataOperation ret = null;
		if (conditionsAction.test(DKV_ACT_SPECIAL_ITEM_LIST)) {
			ret = getSpecialItemList(ctx, clauseInfo, conditionsSpecialID.getValue());
		} else {
			ret = super.execPullClause(ctx, clauseInfo);
		}
		return ret;
	}

	private XulDataOperation getSpecialItemList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String specialId) {
		// Each page the collection pulls goes through createHttpTask for the request and
		// buildResult for the reply.
		XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 300) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				XulDataNode result = XulDataNode.obtainDataNode("special_list");
				// A fresh special_list node is filled per page, so the count returned covers only
				// this page's items.
				int totalSubItem = getListData(result, data);
				// The count compared here is the number of items parsed from this response. A page
				// returning fewer items than the page size is the last one, which ends pulling.
				if (totalSubItem < _curPageSize) {
					finishPullData();
				}
				return result;
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				// The page index and size come from the collection on each call, so successive
				// pages differ only in nns_page_index.
				return XulHttpStack.newTask("n24_a_2").addQuery("nns_special_id", specialId)
						.addQuery("nns_page_index", curPageIdx).addQuery("nns_page_size", curPageSize);
			}
		};
		return pullDataCollection;
	}

	/**
	 * Walks every child of the parsed reply's root and appends one "item" to result for each, then
	 * returns how many items result holds.
	 */
	private int getListData(XulDataNode result, InputStream data) throws XulPullCollectionException {
		try {
			XulDataNode epg = XulDataNode.build(data);
			if (epg != null) {
				// An empty reply or a root with no children leaves result empty, and the method
				// returns 0.
				XulDataNode itemNode = epg.getFirstChild();
				while (itemNode != null) {
					XulDataNode newNode = result.appendChild("item");
					String videoId = itemNode.getAttributeValue("video_id");
					String videoType = itemNode.getAttributeValue("video_type");
					newNode.appendChild("name", itemNode.getAttributeValue("name"));
					newNode.appendChild("video_id", videoId);
					newNode.appendChild("video_type", videoType);
					String viewType = itemNode.getAttributeValue("view_type");
					newNode.appendChild("view_type",viewType);
					// The id is derived from video_id together with video_type, and poster data is
					// copied from the source item.
					String id = DataModelUtils.buildMediaId(videoId, videoType);
					newNode.appendChild("id", id);
					newNode.appendChild(DataModelUtils.getPostersNode(itemNode));
					itemNode = itemNode.getNext();
				}
			}
			// size is stored as an attribute as well, so the list can be read with its length
			// attached.
			result.setAttribute("size", result.size());

			return result.size();
		} catch (Exception e) {
			XulLog.e(TAG, e);
			// Any parse or copy failure is logged and rethrown as a pull exception with a fixed
			// numeric code.
			throw new XulPullCollectionException(XulUtils.tryParseInt("101301003"), "Get list data failed!");
		}
	}

	private XulDataOperation getSpecialOnline(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String specialId) {
		XulDataOperation dataOp = new XulDataOperation() {

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				// The clause is captured before the request so the handler can report on it later.
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.newTask("n24_a_4")
						.addQuery("nns_special_id", specialId)
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
								try {
									// The status code is not checked here. The reply body is
									// parsed and delivered unchanged, and a failure while building
									// or delivering sets error -1 and delivers an error.
									XulDataNode serverData = XulDataNode.build(response.data);

									ctx.deliverResult(callback, clause, serverData);
								} catch (Exception e) {
									e.printStackTrace();
									clause.setError(-1, "n24_a_4 failed");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};
		return dataOp;
	}
}
