/*
 * Serves search data to the XUL data service through two entry points. execClause handles one-shot
 * clauses: a CP icon list fetched over HTTP, and a classify menu read from the provider cache.
 * execPullClause returns paged collections for hot words, playback search, label search, classify
 * counts and keyword search. Each collection is an anonymous XulHttpPullDataCollection:
 * createHttpTask builds the request for a page, and buildResult parses the response into a
 * "result" node and calls finishPullData to stop paging. Most requests add a comma-joined CP id
 * list taken from the cache, and two instance fields, formatYesterday and cpPicInfo, carry state
 * between calls.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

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
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SearchProvider extends TestProvider {
	public static final String TARGET_NAME = DP_SEARCH;

	/**
	 * Registers one shared instance under TARGET_NAME, so formatYesterday and cpPicInfo are shared
	 * by every clause this provider handles.
	 */
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new SearchProvider());
	}

	/**
	 * Weekday labels indexed from Sunday at 0, matching Calendar.DAY_OF_WEEK minus one: Sunday (1)
	 * maps to 0 and Saturday (7) maps to 6.
	 */
	private static final String[] WEEKS = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	/**
	 * Suffix that formatDateInfo appends after the month-day text for items that fall on the
	 * current date.
	 */
	private static final String TODAY = "今天";
	/**
	 * Suffix that formatDateInfo gives to the first non-today item following a today item.
	 */
	private static final String YESTERDAY = "昨天";
	/**
	 * Set by formatDateInfo after it labels a today item. The next non-today item is then labeled
	 * yesterday without its date being checked, so the result depends on the order items arrive
	 * in; buildPlayBack clears it at the start of each page.
	 */
	private boolean formatYesterday = false;
	/**
	 * Holds the last CP icon list built by addImageToCpPicInfo, and stays null until a response
	 * has been parsed.
	 */
	private XulDataNode cpPicInfo =null;

	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 is handled here; any other verb, a missing category, or an unmatched
		// category returns null.
		if (clauseInfo.getVerb() == 1) {
			XulClauseInfo.Conditions catCond = clauseInfo.getCondition(DK_CAT);
			if (catCond != null && catCond.test(DKV_CAT_CPPIC)) {
				return getCpPicList(ctx, clauseInfo);
			}
			else if(catCond != null && catCond.test(DKV_CAT_CLASSIFY)) {
				// Delivers whatever is cached under CACHE_MAIN_MENU_CLASSIFY synchronously,
				// without a network request, and then reports the operation as started.
				return new XulDataOperation() {
					@Override
					public boolean exec(XulDataCallback callback) throws XulDataException {
						XulDataNode nodeClassify = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_MAIN_MENU_CLASSIFY);
						ctx.deliverResult(callback, clauseInfo.getClause(), nodeClassify);
						return true;
					}
				};
			}
		}
		return null;
	}

	@Override
	public XulPullDataCollection execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		// Pull collections exist only for verb 1; any other verb gets null.
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		XulClauseInfo.Conditions catCond = clauseInfo.getCondition(DK_CAT);
		// Categories are tested in this order: hot words, playback, label id, classify count.
		// Anything else, including a clause with no category condition, falls through to the
		// keyword search.
		if (catCond != null && catCond.test(DKV_CAT_HOTWORDS)) {
			return retrieveHotWords(ctx, clauseInfo);
		} else {
            if(catCond != null && catCond.test(DKV_CAT_PLAYBACK)) {
                return doSearchPlayback(ctx, clauseInfo);
            } else if(catCond != null && catCond.test(DKV_CAT_LABEL_ID)) {
				return doSearchByLabelId(ctx, clauseInfo);
			} else if (catCond != null && catCond.test(DKV_CAT_CLASSIFY_COUNT)) {
				return doFetchClassifyCount(ctx, clauseInfo);
			} else {
				return doSearch(ctx, clauseInfo);
			}
        }
	}

	/**
	 * Fetches only the match count for a pinyin first-letter search, returning null without
	 * creating a collection when the key is empty.
	 */
	private XulPullDataCollection doFetchClassifyCount(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String searchKey = clauseInfo.getConditionValue(DK_KEY);
		final String searchType = clauseInfo.getConditionValue(DK_TYPE);
		if (TextUtils.isEmpty(searchKey)) {
			return null;
		}

		// Starts at page 0 with a page size of 1, since only the count_num field of the response
		// is used.
		XulPullDataCollection result = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 1) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode xdn = XulDataNode.build(data);
					XulDataNode result = XulDataNode.obtainDataNode("result");
					// The count is stored as the node's value, not as an attribute. finishPullData
					// is called on the first response, so no second page is ever requested.
					result.setValue(xdn.getChildNodeValue("count_num"));
					finishPullData();
					return result;
				} catch (Exception e) {
					XulLog.e(SearchProvider.this.TAG, e);
				}
				// Reached only after the exception has been logged, so any parse failure reaches
				// the caller as a XulPullCollectionException.
				throw new XulPullCollectionException(XulUtils.tryParseInt("101301406"), "do search failed!");
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int pageSize) {
				XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n39_a_31")
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", pageSize)
                        .addQuery("nns_search_type", "pinyin_firstchar")
						.addQuery("nns_search_key", searchKey)
						.addQuery("nns_media_assets_category_id", searchType);
				// Joins the nns_id of every cached CP with commas and no trailing separator. For
				// example, children with ids a, b and c give "a,b,c", and a list with no children
				// gives an empty string.
				XulDataNode cpIDNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_LIST);
				XulDataNode firstCP = cpIDNode.getFirstChild();
				String cpList = "";
				for (XulDataNode nextCP = firstCP; nextCP != null; nextCP = nextCP.getNext()) {
					if (nextCP.getNext() != null) {
						cpList += nextCP.getChildNodeValue("nns_id") + ",";
					} else {
						cpList += nextCP.getChildNodeValue("nns_id");
					}
				}
				task.addQuery("nns_cp_id", cpList);
				return task;
			}
		};

		return result;
	}

	/**
	 * Searches by label id, which is passed in the DK_KEY condition, and returns null when it is
	 * empty.
	 */
	private XulPullDataCollection doSearchByLabelId(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String searchType = clauseInfo.getConditionValue(DK_TYPE);
		final String label_id = clauseInfo.getConditionValue(DK_KEY);

		if(TextUtils.isEmpty(label_id)) {
			return null;
		}


		// Requests pages of 300 items, starting at page 0.
		XulPullDataCollection result = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 300) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode xdn = XulDataNode.build(data);
					XulDataNode result = XulDataNode.obtainDataNode("result");
					String count_num = xdn.getChildNodeValue("count_num");
					String count_pages = xdn.getChildNodeValue("count_pages");
					result.setAttribute("total", count_num);
					result.setAttribute("count_pages", count_pages);
					// Paging ends once _curPageIdx reaches or passes the server's count_pages.
					// finishPullData runs before parseResult, so the items of the current page are
					// still returned.
					int totalPage = XulUtils.tryParseInt(xdn.getChildNodeValue("count_pages"));
					if(_curPageIdx >= totalPage) {
						finishPullData();
					}
					parseResult(xdn, result);

					// The size attribute is the number of item children that parseResult appended.
					result.setAttribute("size", result.size());
					return result;
				} catch (Exception e) {
					XulLog.e(SearchProvider.this.TAG, e);
				}
				throw new XulPullCollectionException(XulUtils.tryParseInt("101301406"), "do search failed!");
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int pageSize) {
				XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n39_a_31")
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", pageSize)
						.addQuery("nns_label_id", label_id)
						.addQuery("nns_media_assets_category_id", searchType);
				XulDataNode cpIDNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_LIST);
				XulDataNode firstCP = cpIDNode.getFirstChild();
				String cpList = "";
				for (XulDataNode nextCP = firstCP; nextCP != null; nextCP = nextCP.getNext()) {
					if (nextCP.getNext() != null) {
						cpList += nextCP.getChildNodeValue("nns_id") + ",";
					} else {
						cpList += nextCP.getChildNodeValue("nns_id");
					}
				}
				task.addQuery("nns_cp_id", cpList);


                return task;
			}
		};

		return result;
	}

	/**
	 * Converts each child of the response's "item" node into a normalized media item with name,
	 * optional description and category, score tag, posters, id and CP fields. It does nothing
	 * when the response has no "item" node.
	 */
	private void parseResult(XulDataNode xdn, XulDataNode result) {
		XulDataNode listNode = xdn.getChildNode("item");
		if (listNode == null) {
			return;
		}
		for (XulDataNode resultNode = listNode.getFirstChild(); resultNode != null; resultNode = resultNode.getNext()) {
			String videoId = resultNode.getChildNodeValue("video_id");
			String originalId = resultNode.getChildNodeValue("original_id");
			String video_type = resultNode.getChildNodeValue("video_type");
			String name = resultNode.getChildNodeValue("name");
			String desc = resultNode.getChildNodeValue("desc");
			String user_score = resultNode.getChildNodeValue("user_score");
			String category_id = resultNode.getChildNodeValue("category_id");
			String media_assets_id = resultNode.getChildNodeValue("media_assets_id");
			String img_v = resultNode.getChildNodeValue("img_v");
			String img_h = resultNode.getChildNodeValue("img_h");
			String img_s = resultNode.getChildNodeValue("img_small");
			String img_cm = resultNode.getChildNodeValue("corner_mark_img");
			String cp_id = resultNode.getChildNodeValue("cp_id");
			String online_time = resultNode.getChildNodeValue("online_time");
			String show_time = resultNode.getChildNodeValue("show_time");

			XulDataNode itemNode = result.appendChild("item");
			itemNode.setAttribute("type", "media");

			itemNode.appendChild("name", name);
			DataModelUtils.dataNodeAddNotEmptyChild(itemNode, "desc", desc);
			DataModelUtils.dataNodeAddNotEmptyChild(itemNode, "categoryId",
					DataModelUtils.buildCategoryId (media_assets_id, category_id));

			XulDataNode tagsNode = itemNode.appendChild("tags");
			DataModelUtils.addNotEmptyTag(tagsNode, null, "score", user_score);

			XulDataNode imageNode = itemNode.appendChild("posters");

			// The main poster is the first non-empty image of vertical, horizontal, small. For
			// example, an empty img_v and an img_h of "h.jpg" make "h.jpg" the main poster.
			String imgMain = DataModelUtils.selectFirstNotEmptyString(img_v, img_h, img_s);

			DataModelUtils.imageListAddItem(imageNode, imgMain, "main");
			DataModelUtils.imageListAddItem(imageNode, img_v, "vertical");
			DataModelUtils.imageListAddItem(imageNode, img_h, "horizontal");
			DataModelUtils.imageListAddItem(imageNode, img_s, "squire");
			DataModelUtils.imageListAddItem(imageNode, img_cm, "corner-mark");
			// The item id combines video_id with the response's video_type.
			String mediaId = DataModelUtils.buildMediaId(videoId, video_type);
			itemNode.appendChild("id", mediaId);

			itemNode.appendChild("cp_id", cp_id);
			itemNode.appendChild("video_id", videoId);
			itemNode.appendChild("original_id", originalId);
			itemNode.appendChild("online_time", online_time);
			itemNode.appendChild("show_time", show_time);
		}
	}

	/**
	 * Searches playback programs by pinyin first letters in pages of 40, returning null when the
	 * key is empty.
	 */
	private XulPullDataCollection doSearchPlayback(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String searchKey = clauseInfo.getConditionValue(DK_KEY);
		final String searchCategoryId = clauseInfo.getConditionValue(DK_TYPE);

		if(TextUtils.isEmpty(searchKey)) {
			return null;
		}

		XulPullDataCollection result = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 40) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				// Unlike the other collections, a failure here is logged and returns null instead
				// of throwing XulPullCollectionException.
				XulDataNode result = null;
				try {
					XulDataNode xdn = XulDataNode.build(data);
					result = XulDataNode.obtainDataNode("result");
					int total = buildPlayBack(result, xdn, _curPageIdx, _curPageSize);
					// Stops once the fetched pages cover the total. For example, page 2 with size
					// 40 and a total of 100 gives (2+1)*40 = 120, which is at least 100, so paging
					// finishes. A total of 0, as when page_ctrl is missing, ends paging after the
					// first page.
					if( (_curPageIdx + 1)* _curPageSize >= total) {
						finishPullData();
					}
				} catch (Exception e) {
					XulLog.e(SearchProvider.this.TAG, e);
					result = null;
				}
				return result;
			}

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int pageSize) {
                XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n39_a_38")
                        .addQuery("nns_page_index", curPageIdx)
                        .addQuery("nns_page_size", pageSize)
                        .addQuery("nns_before_day", "6")
                        .addQuery("nns_after_day", "0")
                        .addQuery("nns_search_type", "pinyin_firstchar")
                        .addQuery("nns_search_key", searchKey)
                        .addQuery("nns_media_assets_category_id", searchCategoryId);
                XulDataNode cpIDNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_LIST);
                XulDataNode firstCP = cpIDNode.getFirstChild();
                String cpList = "";
                for (XulDataNode nextCP = firstCP; nextCP != null; nextCP = nextCP.getNext()) {
                    if (nextCP.getNext() != null) {
                        cpList += nextCP.getChildNodeValue("nns_id") + ",";
                    } else {
                        cpList += nextCP.getChildNodeValue("nns_id");
                    }
                }
                task.addQuery("nns_cp_id", cpList);
                return task;
            }
        };
		return result;
	}

	/**
	 * Appends one "media" node to root for each "i" child under l/il, each with a one-item
	 * playlist describing a playback slot. It returns the total item count taken from l/page_ctrl,
	 * or 0 when the response or its list is missing.
	 */
	private int buildPlayBack(XulDataNode root, XulDataNode xdn, int curPageIdx, int pageSize) throws Exception {

		// Cleared first so that a yesterday flag left by a previous page or call does not carry
		// into this one.
		formatYesterday = false;

		if(xdn == null) {
			return 0;
		}

		XulDataNode ilNode = xdn.getChildNode("l", "il");
		if(ilNode == null) {
			return 0;
		}

		// May be null; in that case media nodes get no totalNum and the returned total is 0.
		XulDataNode pageCtrlNode = xdn.getChildNode("l", "page_ctrl");

		XulDataNode node = ilNode.getFirstChild();

		// The pattern has no separator between date and time because day and begin_time are
		// concatenated before parsing. All formatters and the calendar use XulTime's time zone so
		// that parsed and printed times agree.
		SimpleDateFormat beginTimeFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
		beginTimeFormat.setTimeZone(XulTime.getTimeZone());
		Date date = new Date();

		SimpleDateFormat itemDateFormat = new SimpleDateFormat("MM月dd日");
		SimpleDateFormat itemTimeFormat = new SimpleDateFormat("HH:mm");
		itemDateFormat.setTimeZone(XulTime.getTimeZone());
		itemTimeFormat.setTimeZone(XulTime.getTimeZone());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(XulTime.getTimeZone());
		long curTime = XulTime.currentTimeMillis();
		long mediaIndex = 0;
		for(;node != null; node = node.getNext()) {
			// Skips siblings that are not "i" entries; they also do not advance mediaIndex.
			if("i".equals(node.getName()) == false) {
				continue;
			}

			String videoId = node.getChildNodeValue("video_id");
			String videoName = node.getChildNodeValue("video_name");
			String videoNum = node.getChildNodeValue("video_c_no");

			XulDataNode mediaNode = XulDataNode.obtainDataNode("media");

			//name|num
			mediaNode.appendChild("id", DataModelUtils.buildMediaId(videoId, "live"));
			mediaNode.appendChild("name", videoName);
			mediaNode.appendChild("num", videoNum);
			if(pageCtrlNode != null) {
                mediaNode.appendChild("totalNum", pageCtrlNode.getChildNodeValue("total_rows"));
            }

			mediaIndex++;
			// Position across all pages, computed as curPageIdx * pageSize + (mediaIndex - 1),
			// with 1l forcing long arithmetic. For example, page 2 with size 40 gives the third
			// item an index of 80 + 2 = 82.
			mediaNode.appendChild("index", String.valueOf(curPageIdx * 1l * pageSize + (mediaIndex - 1)));

			XulDataNode playlist = mediaNode.appendChild("playlist");
			XulDataNode itemNode = playlist.appendChild("item");

			//item, name, id, begin end(seconds)
			String itemName = node.getChildNodeValue("playbill_name");
			String itemId = null;
			XulDataNode argList = node.getChildNode("arg_list");
			if(argList != null) {
				String day = argList.getChildNodeValue("day");
				String itemTime = argList.getChildNodeValue("begin_time");
				int duration = XulUtils.tryParseInt(argList.getChildNodeValue("time_len"), 0);
				// Converts milliseconds to seconds rounded to the nearest second, e.g. (1234567 +
				// 500) / 1000 = 1235. A parse failure throws and ends the whole page in
				// buildResult's catch.
				long itemTimeInS = (beginTimeFormat.parse(day + itemTime).getTime() + 500) / 1000;

				String beginTime = String.valueOf(itemTimeInS);
				// time_len is added as seconds and defaults to 0, so a begin of 1000 with a
				// time_len of 3600 gives an end of 4600; the pair forms the "begin,end" suffix of
				// the item id.
				String endTime = String.valueOf(itemTimeInS + duration);
				itemId = DataModelUtils.buildMediaId(videoId, "playback", beginTime + "," + endTime);
				itemNode.appendChild("id", itemId);
				XulDataNode playback = itemNode.appendChild("playback");
				playback.appendChild("time")
						.setAttribute("begin", beginTime)
						.setAttribute("end", endTime);

				//item date, time, name
				date.setTime(XulUtils.tryParseLong(beginTime) * 1000);
				String day1 = itemDateFormat.format(date);
				String dateStr;
				// Picks the today label when the item begins on the same date as the current time;
				// otherwise formatDateInfo chooses between yesterday and a weekday.
				if(XulTime.isSameDate(XulUtils.tryParseLong(beginTime) * 1000, curTime)) {
					dateStr = formatDateInfo(date, day1, true, calendar);
				} else {
					dateStr = formatDateInfo(date, day1, false, calendar);
				}
				itemNode.appendChild("date", dateStr);

				date.setTime(XulUtils.tryParseLong(beginTime) * 1000);
				StringBuffer buff = new StringBuffer();
				// Renders HH:mm of the begin time for the begin_time child.
				itemTimeFormat.format(date, buff, new FieldPosition(0));
				itemNode.appendChild("begin_time", buff.toString());
			} else {
				// Without arg_list the id carries no time range, begin and end are empty strings,
				// and no date or begin_time children are added.
				itemId = DataModelUtils.buildMediaId(videoId, "playback");
				itemNode.appendChild("id", itemId);
				XulDataNode playback = itemNode.appendChild("playback");
				playback.appendChild("time")
						.setAttribute("begin", "")
						.setAttribute("end", "");
			}
			// The item has a type attribute of "video" and also a child element named type holding
			// "playback"; the two are separate values.
			itemNode.setAttribute("type", "video");

			itemNode.appendChild("name", itemName);
			itemNode.appendChild("type", "playback");

			root.appendChild(mediaNode);
		}

		int totalItems = 0;
		// Uses total_rows when it is positive. Otherwise it estimates total_page * pageSize, e.g.
		// 3 pages of 40 gives 120, which can exceed the real count on a partial last page.
		if(pageCtrlNode != null) {
			totalItems = XulUtils.tryParseInt(pageCtrlNode.getChildNodeValue("total_rows"));
			if (totalItems <= 0) {
				int totalPages = XulUtils.tryParseInt(pageCtrlNode.getChildNodeValue("total_page"));
				totalItems = totalPages * pageSize;
			}
		}

		return totalItems;
	}

	/**
	 * Builds the "date label" text: a today item sets formatYesterday, and the next non-today item
	 * clears it and takes the yesterday label. For example, items on today, today, older, older
	 * get today, today, yesterday, then the weekday of the fourth item.
	 */
	private String formatDateInfo(Date date, String dateStr, boolean isToday, Calendar calendar) {
		String result = null;
		if(isToday) {
			formatYesterday = true;
			result = dateStr + " " + TODAY;
		} else {
			if(formatYesterday) {
				formatYesterday = false;
				result = dateStr + " " + YESTERDAY;
			} else {
				calendar.setTime(date);
				// DAY_OF_WEEK runs 1 to 7, so subtracting one gives a WEEKS index of 0 to 6; the
				// check below keeps the index from going negative.
				int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				if(day_of_week < 0) {
					day_of_week = 0;
				}
				result = dateStr + " " + WEEKS[day_of_week];
			}
		}
		return result;
	}

	/**
	 * Keyword search by pinyin first letters, using the page size from DK_PAGE_SIZE (default "40")
	 * and returning null when the key is empty.
	 */
	protected XulPullDataCollection doSearch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String searchKey = clauseInfo.getConditionValue(DK_KEY);
		final String searchType = clauseInfo.getConditionValue(DK_TYPE);
		final int pageSize = XulUtils.tryParseInt(clauseInfo.getConditionValue(DK_PAGE_SIZE, "40"));

		if(TextUtils.isEmpty(searchKey)) {
			return null;
		}


		XulPullDataCollection result = new XulHttpPullDataCollection(ctx, clauseInfo, 0, pageSize) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode xdn = XulDataNode.build(data);
					XulDataNode result = XulDataNode.obtainDataNode("result");
					String count_num = xdn.getChildNodeValue("count_num");
					String count_pages = xdn.getChildNodeValue("count_pages");
					result.setAttribute("total", count_num);
					result.setAttribute("count_pages", count_pages);
					int totalPage = XulUtils.tryParseInt(xdn.getChildNodeValue("count_pages"));
					// Same page-count rule as the label search: paging ends once _curPageIdx
					// reaches count_pages, and this page's items are still built below.
					if(_curPageIdx >= totalPage) {
						finishPullData();
					}
					XulDataNode listNode = xdn.getChildNode("item");
					if (listNode != null) {
						for (XulDataNode resultNode = listNode.getFirstChild(); resultNode != null; resultNode = resultNode.getNext()) {
							String videoId = resultNode.getChildNodeValue("video_id");
							String originalId = resultNode.getChildNodeValue("original_id");
							String mediaAssetsId = resultNode.getChildNodeValue("media_assets_id");
							String videoType = resultNode.getChildNodeValue("video_type");
							String name = resultNode.getChildNodeValue("name");
							String desc = resultNode.getChildNodeValue("desc");
							String userScore = resultNode.getChildNodeValue("user_score");
							// Category id built from media_assets_id and category_id;
							// dataNodeAddNotEmptyChild below adds it only when it is not empty.
							String categoryId = DataModelUtils.buildCategoryId (resultNode.getChildNodeValue("media_assets_id"), resultNode.getChildNodeValue("category_id"));
							String imageV = resultNode.getChildNodeValue("img_v");
							String imageH = resultNode.getChildNodeValue("img_h");
							String imageS = resultNode.getChildNodeValue("img_small");
							String imageCM = resultNode.getChildNodeValue("corner_mark_img");
							String cpId = resultNode.getChildNodeValue("cp_id");
							String director = resultNode.getChildNodeValue("director");
							String actor = resultNode.getChildNodeValue("actor");
							String kind =resultNode.getChildNodeValue("kind");

							XulDataNode itemNode = result.appendChild("item");
							itemNode.setAttribute("type", "media");

							itemNode.appendChild("name", name);
							DataModelUtils.dataNodeAddNotEmptyChild(itemNode, "desc", desc);
							DataModelUtils.dataNodeAddNotEmptyChild(itemNode, "categoryId", categoryId);

							XulDataNode tagsNode = itemNode.appendChild("tags");
							DataModelUtils.addNotEmptyTag(tagsNode, null, "score", userScore);

							XulDataNode imageNode = itemNode.appendChild("posters");

							String imgMain = DataModelUtils.selectFirstNotEmptyString(imageV, imageH, imageS);

							DataModelUtils.imageListAddItem(imageNode, imgMain, "main");
							DataModelUtils.imageListAddItem(imageNode, imageV, "vertical");
							DataModelUtils.imageListAddItem(imageNode, imageH, "horizontal");
							DataModelUtils.imageListAddItem(imageNode, imageS, "squire");
							DataModelUtils.imageListAddItem(imageNode, imageCM, "corner-mark");
							String mediaId = DataModelUtils.buildMediaId(videoId, videoType);
							itemNode.appendChild("id", mediaId);

							// These raw fields are appended as they come, in addition to the
							// normalized id and posters.
							itemNode.appendChild("cp_id", cpId);
							itemNode.appendChild("video_id", videoId);
							itemNode.appendChild("original_id", originalId);
							itemNode.appendChild("categoryId", DataModelUtils.buildCategoryId(mediaAssetsId, categoryId));
							itemNode.appendChild("director", director);
							itemNode.appendChild("actor", actor);
							itemNode.appendChild("kind", kind);
						}
					}
					result.setAttribute("size", result.size());
					return result;
				} catch (Exception e) {
					XulLog.e(SearchProvider.this.TAG, e);
				}
				throw new XulPullCollectionException(XulUtils.tryParseInt("101301406"), "do search failed!");
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int pageSize) {
				XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n39_a_31")
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", pageSize)
						.addQuery("nns_search_type", "pinyin_firstchar")
						.addQuery("nns_search_key", searchKey)
						.addQuery("nns_media_assets_category_id", searchType);
				XulDataNode cpIDNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_LIST);
				XulDataNode firstCP = cpIDNode.getFirstChild();
				String cpList = "";
				for (XulDataNode nextCP = firstCP; nextCP != null; nextCP = nextCP.getNext()) {
					if (nextCP.getNext() != null) {
						cpList += nextCP.getChildNodeValue("nns_id") + ",";
					} else {
						cpList += nextCP.getChildNodeValue("nns_id");
					}
				}
				task.addQuery("nns_cp_id", cpList);
				return task;
			}
		};
		return result;
	}

	/**
	 * Fetches hot words with the collection's default paging. buildResult never calls
	 * finishPullData itself, and each top-level child of the response becomes one item.
	 */
	protected XulPullDataCollection retrieveHotWords(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
		XulPullDataCollection result = new XulHttpPullDataCollection(ctx, clauseInfo) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode xdn = XulDataNode.build(data);
					XulDataNode result = XulDataNode.obtainDataNode("result");
					for (XulDataNode resultNode = xdn.getFirstChild(); resultNode != null; resultNode = resultNode.getNext()) {
						// Hot-word fields are read from attributes rather than child values,
						// unlike the search responses.
						String videoId = resultNode.getAttributeValue("video_id");
						String name = resultNode.getAttributeValue("name");
						String pinyin = resultNode.getAttributeValue("pinyin");
						String labelId = resultNode.getAttributeValue("label");
						String imageV = resultNode.getAttributeValue("image0");
						String imageH = resultNode.getAttributeValue("image1");
						String imageS = resultNode.getAttributeValue("image2");
						String imageCM = resultNode.getAttributeValue("corner-mark");

						XulDataNode itemNode = result.appendChild("item");
						itemNode.setAttribute("type", "media");
						// key and label fall back to empty strings so the attributes are always
						// present.
						itemNode.setAttribute("key", pinyin == null ? "" : pinyin);
						itemNode.setAttribute("label", labelId == null ? "" : labelId);

						itemNode.appendChild("name", name);

						XulDataNode imageNode = itemNode.appendChild("posters");

						String imgMain = DataModelUtils.selectFirstNotEmptyString(imageV, imageH, imageS);

						DataModelUtils.imageListAddItem(imageNode, imgMain, "main");
						DataModelUtils.imageListAddItem(imageNode, imageV, "vertical");
						DataModelUtils.imageListAddItem(imageNode, imageH, "horizontal");
						DataModelUtils.imageListAddItem(imageNode, imageS, "square");
						DataModelUtils.imageListAddItem(imageNode, imageCM, "corner-mark");
						// Hot words have no video type in the response, so the media id uses the
						// fixed type "0".
						String mediaId = DataModelUtils.buildMediaId(videoId, "0");
						itemNode.appendChild("id", mediaId);
						itemNode.appendChild("videoId", videoId);
						itemNode.appendChild("pinyin", pinyin);
					}
					result.setAttribute("size", result.size());
					return result;
				} catch (Exception e) {
					XulLog.e(SearchProvider.this.TAG, e);
				}
				// Failures use a different error code and message from the search collections.
				throw new XulPullCollectionException(XulUtils.tryParseInt("101301407"), "get hot word failed!");
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int pageSize) {
				XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n21_a_1")
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", pageSize);
				return task;
			}
		};
		return result;
	}

	/**
	 * Returns an operation whose exec starts an asynchronous GET and returns true at once. The
	 * result or error reaches the callback later, from the response handler.
	 */
	private XulDataOperation getCpPicList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation getCpPicList = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n36_a_4")
						.addQuery("nns_type", "public_terminal_icon");
				task.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						final XulDataService.Clause clause = clauseInfo.getClause();
						// Only a 200 response with a body is parsed; anything else sets an error
						// on the clause and delivers it.
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode epg = XulDataNode.build(response.data);
								if (epg != null) {
									XulDataNode list = epg.getChildNode("il");
									if (list != null) {
										addImageToCpPicInfo(list.getFirstChild());
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Delivery also happens when parsing threw. The callback then gets
							// whatever cpPicInfo holds at that point: a partly built list, an
							// earlier list, or null before any success.
							ctx.deliverResult(callback, clauseInfo.getClause(), cpPicInfo);
						}  else{
							clause.setError(-1, "获取CP列表图片失败");
							ctx.deliverError(callback, clause);
							return 0;
						}
						return 0;
					}
				});
				return true;
			}
		};

		return getCpPicList;
	}

	/**
	 * Replaces cpPicInfo with a new "list" whose items carry id, name and the img_url of the first
	 * l/il/i entry of each sibling, starting from node.
	 */
	private void addImageToCpPicInfo(XulDataNode node){
		cpPicInfo = XulDataNode.obtainDataNode("list");
		for (; node != null; node = node.getNext()) {
			XulDataNode itemNode = XulDataNode.obtainDataNode("item");
			String id = node.getChildNodeValue("id");
			String name = node.getChildNodeValue("name");
			String url = node.getChildNode("l","il","i").getChildNodeValue("img_url");
			itemNode.appendChild("id", id);
			itemNode.appendChild("name", name);
			itemNode.appendChild("url", url);
			cpPicInfo.appendChild(itemNode);
		}
	}

}
