/*
 * Serves a paged episode list for one media item through pull clauses, fetching each page with the
 * n39_a_30 HTTP task and reshaping the reply into a media_index node. doQuery reads the media id
 * and paging conditions and returns a pull collection. That collection's createHttpTask builds
 * each page request, and its buildResult converts the reply and decides when paging stops.
 * buildMediaIndex does the conversion and returns the server's total item count.
 */
package com.dalnorix.aaa.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class MediaIndexProvider extends TestProvider {
	public static final String TARGET_NAME = DP_MEDIA_INDEX;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new MediaIndexProvider());
	}

	@Override
	public XulDataOperation execPullClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Any verb other than 1 returns null, and no collection is created.
		int verb = clauseInfo.getVerb();
		if (verb != 1) {
			return null;
		}

		return doQuery(ctx, clauseInfo);
	}

	protected XulPullDataCollection doQuery(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final XulClauseInfo.Conditions mediaIdCondition = clauseInfo.getCondition(DK_MEDIA_ID);
		final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(mediaIdCondition.getValue());

		// Page index defaults to 0 and page size to 30 when absent. A non-numeric value throws
		// NumberFormatException from Integer.valueOf.
		int pageIndex = Integer.valueOf(clauseInfo.getConditionValue(DK_MEDIA_PAGE_INDEX, "0"));
		int pageSize = Integer.valueOf(clauseInfo.getConditionValue(DK_MEDIA_PAGE_SIZE, "30"));

		return new XulHttpPullDataCollection(ctx, clauseInfo, pageIndex, pageSize) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				XulDataNode result = XulDataNode.obtainDataNode("media_index");
				int totalSubItem = buildMediaIndex(result, data, _curPageIdx);

				// A total of zero or less, from a parse failure, missing nodes or no index list,
				// delivers an error and stops paging. Otherwise paging stops once the fetched
				// pages cover the total. With size 30 and total 75, pages 0 and 1 reach 30 and 60,
				// while page 2 reaches 90 and ends paging.
				if (totalSubItem <= 0) {
					ctx.deliverError(_callback, clauseInfo.getClause());
					finishPullData();
				} else if ((_curPageIdx + 1) * _curPageSize >= totalSubItem) {
					finishPullData();
				}

				return result;
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				return XulHttpStack.newTask("n39_a_30")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_type", mediaId.videoTypeId())
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", curPageSize);
			}
		};
	}

	private int buildMediaIndex(XulDataNode result, InputStream serverData, int curPageIdx) {

		XulDataNode build = null;
		try {
			build = XulDataNode.build(serverData);
		} catch (Exception e) {
			XulLog.w(TAG, "Parse media data failed!");
		}

		if (build == null) {
			return 0;
		}

		build = build.getChildNode("il", "i", "index_list");
		if (build == null) {
			return 0;
		}

		String mediaId = build.getChildNodeValue("video_id");
		// The video type is fixed at "0" for every id built here, whatever type the request used.
		String videoType = "0";
		result.appendChild("video_id", DataModelUtils.buildMediaId(mediaId, videoType));

		String totalNum = build.getChildNodeValue("count_num");
		String totalPage = build.getChildNodeValue("count_page");
		result.appendChild("count_num", totalNum);
		result.appendChild("count_page", totalPage);
		result.appendChild("page_index", String.valueOf(curPageIdx));

		XulDataNode indexListNode = build.getChildNode("index");

		if (indexListNode != null) {
			XulDataNode playlist = result.appendChild("play_list");
			XulDataNode playNode = indexListNode.getFirstChild();
			while (playNode != null) {
				String index = playNode.getChildNodeValue("index");
				int indexInt = XulUtils.tryParseInt(index);
				XulDataNode item = playlist.appendChild("item");
				// The index attribute is the server index plus one, so "0" becomes 1, while the
				// item id keeps the raw string.
				item.setAttribute("index", indexInt + 1);
				item.appendChild("desc", playNode.getChildNodeValue("desc"));
				item.appendChild("name", playNode.getChildNodeValue("name"));
				item.appendChild("id", DataModelUtils.buildMediaId(mediaId, videoType, index));
				item.appendChild(playNode.getChildNode("media_list"));

				playNode = playNode.getNext();
			}
			playlist.setAttribute("size", playlist.size());
			playlist.setAttribute("total", totalNum);
			// Returns the parsed count_num, not the number of items appended; the size attribute
			// records how many items this page holds.
			return XulUtils.tryParseInt(totalNum);
		}

		return 0;
	}
}
