/*
 * Answers media-detail queries from a data-service clause by choosing one of five server requests
 * and turning each response into a XulDataNode with a fixed layout. execClause and execPullClause
 * both pass query clauses to doQuery, which picks channel, multi-title, title-detail, newer-detail
 * or playbill handling from the action, type and media-id conditions. The playbill, multi-title
 * and paged detail requests are pull collections: createHttpTask builds the query, and buildResult
 * parses the stream and calls finishPullData to stop further pulls. The newer-detail and channel
 * requests are one-shot operations that deliver their node through the context. Shared helpers
 * fill in tags, related persons and image lists.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.DataModelUtils.MediaId;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import static com.dalnorix.aaa.app.provider.DataModelUtils.buildMediaId;
import static com.dalnorix.aaa.app.provider.DataModelUtils.imageListAddItem;
import static com.dalnorix.aaa.app.provider.DataModelUtils.parseMediaId;
import static com.dalnorix.aaa.app.provider.DataModelUtils.selectFirstNotEmptyString;

public class MediaDetailProvider extends TestProvider {
	public static final String TARGET_NAME = DP_MEDIAINFO;

	public static void register() {
		// Registers a fresh provider instance under TARGET_NAME so the data service routes
		// DP_MEDIAINFO clauses here.
		XulDataService.registerDataProvider(TARGET_NAME, 1, new MediaDetailProvider());
	}

	@Override
	public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 is handled here; every other verb returns null, so the service gets no
		// operation for it.
		int verb = clauseInfo.getVerb();
		return verb != 1 ? null : doQuery(ctx, clauseInfo);
	}

	@Override
	public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		// Pull clauses use the same rule as execClause: verb 1 goes to doQuery and any other verb
		// yields null.
		int verb = clauseInfo.getVerb();
		return verb != 1 ? null : doQuery(ctx, clauseInfo);
	}

	/**
	 * Dispatch order matters. A channel action wins over everything else. Next, a media-id
	 * condition with several values goes to the batch request. Otherwise the single id decides:
	 * "vod" ids use the newer detail request when the type asks for it, and the paged detail
	 * request otherwise. Other ids use the paged detail request only when the type asks for video
	 * info, and the playbill request otherwise.
	 */
	protected XulDataOperation doQuery(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
		XulClauseInfo.Conditions mediaId = clauseInfo.getCondition(DK_MEDIA_ID);
		XulDataOperation operation;
		XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_ACTION);
		if (actionCondition != null && actionCondition.test(DKV_TYPE_CHANNEL)) {
			operation = requestChannelInfo(ctx, clauseInfo, parseMediaId(mediaId.getValue()));
		} else if (mediaId != null && mediaId.hasMultiValues()) {
			operation = requestMultiVodInfo(ctx, clauseInfo);
		} else {
			// A missing media-id condition is parsed as an empty string, so the type checks below
			// still get a MediaId object to read.
			MediaId mediaIdObj = parseMediaId(mediaId == null ? "" : mediaId.getValue());

			XulClauseInfo.Conditions typeCondition = clauseInfo.getCondition(DK_TYPE);
			if (mediaIdObj.videoType.equals("vod")) {
				if (typeCondition != null && typeCondition.test(DKV_TYPE_VIDEO_INFO_V3)) {
					operation = requestVodInfoV3(ctx, clauseInfo, mediaIdObj);
				} else {
					operation = requestVodInfo(ctx, clauseInfo, mediaIdObj);
				}
			} else {
				if (typeCondition != null && typeCondition.test(DKV_TYPE_VIDEO_INFO)) {
					operation = requestVodInfo(ctx, clauseInfo, mediaIdObj);
				} else {
					operation = requestPlayBillInfo(ctx, clauseInfo, mediaIdObj);
				}
			}
		}
		return operation;
	}

	private XulPullDataCollection requestPlayBillInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final MediaId mediaId) {
		// The range condition is "before,after" in days and defaults to "-6,0". The first value is
		// negated, so the default becomes a before-day of 6 and an after-day of 0.
		String[] ranges = clauseInfo.getConditionValue(DK_PLAYBILL_RANGE, "-6,0").split(",");
		final int playBillRangeBegin = -XulUtils.tryParseInt(ranges[0]);
		final int playBillRangeEnd = XulUtils.tryParseInt(ranges[1]);
		// buildResult parses the channel JSON into a media node with one playlist item per
		// playbill entry; createHttpTask sends the video id and the day range.
		XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode channelInfo = XulDataNode.buildFromJson(data);
					XulDataNode mediaNode = XulDataNode.obtainDataNode("media");
					String name = channelInfo.getAttributeValue("name");
					mediaNode.appendChild("id", mediaId.toString());
					mediaNode.appendChild("name", name);
					String desc = channelInfo.getAttributeValue("info");
					if (!TextUtils.isEmpty(desc)) {
						mediaNode.appendChild("desc", desc);
					}

					buildItemImages(mediaNode, channelInfo, "posters");

					XulDataNode argList = channelInfo.getChildNode("arg_list");
					// The time zone is a whole-hour offset and falls back to 8 when arg_list or
					// its time_zone value is missing or unparseable.
					int tz = 8;
					String channelNumber = null;
					if (argList != null) {
						tz = XulUtils.tryParseInt(argList.getAttributeValue("time_zone"), 8);
						channelNumber = argList.getAttributeValue("c_no");
					}

					// A tags node is added only when the channel number is non-empty.
					if (!TextUtils.isEmpty(channelNumber)) {
						XulDataNode tags = mediaNode.appendChild("tags");
						DataModelUtils.addNotEmptyTag(tags, null, "channel", channelNumber);
					}

					String subIndex = mediaId.subIndex;

					// Entries are read from the "il" child under "l"; idx counts from 0 and
					// becomes each item's index attribute.
					XulDataNode playbillItem = channelInfo.getChildNode("l", "il").getFirstChild();
					XulDataNode playlist = mediaNode.appendChild("playlist");
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					// Converts the hour offset to milliseconds for SimpleTimeZone; 8 gives 8 *
					// 3600 * 1000 = 28,800,000 ms, so day + begin_time strings are read as local
					// time in that zone.
					format.setTimeZone(new SimpleTimeZone(tz * 3600 * 1000, ""));
					playlist.setAttribute("type", "main");
					for (int idx = 0; playbillItem != null; playbillItem = playbillItem.getNext(), idx++) {
						XulDataNode item = playlist.appendChild("item");
						name = playbillItem.getAttributeValue("name");
						argList = playbillItem.getChildNode("arg_list");
						String day = argList.getAttributeValue("day");
						String time = argList.getAttributeValue("begin_time");
						int duration = XulUtils.tryParseInt(argList.getAttributeValue("time_len"), 0);

						// day and begin_time are joined to match the yyyyMMddHHmmss pattern. A
						// parse failure falls through to the catch, and the whole playbill then
						// fails.
						Date date = format.parse(day + time);
						// Rounds milliseconds to the nearest second: 1,499 ms gives 1 s, and 1,500
						// ms gives (1500 + 500) / 1000 = 2 s. The end is begin plus time_len, in
						// seconds.
						long beginTime = (date.getTime() + 500) / 1000;
						String begin = String.valueOf(beginTime);
						String end = String.valueOf(duration + beginTime);

						String playbillId;
						// A sub-index of "-1" gives every item the fixed "0,0" range instead of
						// that entry's begin and end seconds.
						if ("-1".equals(subIndex)) {
							playbillId = buildMediaId(mediaId.videoId, "playback", "0,0");
						} else {
							playbillId = buildMediaId(mediaId.videoId, "playback", begin + "," + end);
						}
						item.setAttribute("index", idx);
						item.setAttribute("type", "video");

						item.appendChild("id", playbillId);
						item.appendChild("name", name);
						item.appendChild("type", "playback");
						buildItemImages(item, playbillItem, "images");

						XulDataNode playback = item.appendChild("playback");
						// These analytics fields keep the duration as sent and the start time in
						// milliseconds, unrounded, unlike the begin and end values in seconds on
						// the time node.
						playback.appendChild("bigData_duration", String.valueOf(duration));
						playback.appendChild("bigData_start_time", String.valueOf(date.getTime()));

						XulDataNode timeNode = playback.appendChild("time");
						timeNode.setAttribute("begin", begin);
						timeNode.setAttribute("end", end);
					}
					// finishPullData runs only on success. Any exception is printed and then
					// replaced by the collection exception below.
					finishPullData();
					return mediaNode;
				} catch (Exception e) {
					e.printStackTrace();
				}

				throw new XulPullCollectionException(XulUtils.tryParseInt("101300604"), "failed to get playbill!");
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				return XulHttpStack.newTask("n39_a_12")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_before_day", playBillRangeBegin)
						.addQuery("nns_after_day", playBillRangeEnd);
			}
		};
		return pullDataCollection;
	}

	public XulPullDataCollection requestMultiVodInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		// Batch request for several titles. Each "i" entry under l/il becomes one media node in a
		// list whose size attribute counts them.
		XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					// Any missing level on the path root, l, il gives a null first child, so the
					// loop is skipped and an empty list with size 0 is returned.
					XulDataNode root = XulDataNode.build(data);

					XulDataNode resultList = XulDataNode.obtainDataNode("list");

					XulDataNode lNode = root == null ? null : root.getChildNode("l");
					XulDataNode ilNode = lNode == null ? null : lNode.getChildNode("il");

					XulDataNode mediaInfoNode = ilNode == null ? null : ilNode.getFirstChild();

					for (; mediaInfoNode != null; mediaInfoNode = mediaInfoNode.getNext()) {
						// i 节点
						XulDataNode mediaInfo = resultList.appendChild("media");
						XulDataNode posters = mediaInfo.appendChild("posters");
						String videoType = mediaInfoNode.getChildNodeValue("type");
						String videoId = mediaInfoNode.getChildNodeValue("id");
						// The id is rebuilt with video type "0" whatever type the server reports
						// for the entry.
						mediaInfo.appendChild("id", buildMediaId(videoId, "0"));

						XulDataNode argList = mediaInfoNode.getChildNode("arg_list");

						// arg_list 节点
						XulDataNode baseInfo = argList.getChildNode("base_info");
						if (baseInfo != null) {
							// base_info 节点
							String name = baseInfo.getChildNodeValue("name");
							String imgH = baseInfo.getChildNodeValue("img_h");
							String imgV = baseInfo.getChildNodeValue("img_v");
							String desc = baseInfo.getChildNodeValue("info");

							mediaInfo.appendChild("name", name);
							mediaInfo.appendChild("desc", desc);
							// The main poster prefers the horizontal image and falls back to the
							// vertical one.
							String mainImage = selectFirstNotEmptyString(imgH, imgV);
							imageListAddItem(posters, mainImage, "main");
							imageListAddItem(posters, imgH, "horizontal");
							imageListAddItem(posters, imgV, "vertical");
						}
						XulDataNode cornerMark = argList.getChildNode("corner_mark");
						if (cornerMark != null) {
							// corner_mark 节点
							String mark = cornerMark.getChildNodeValue("mark");
							String cornerMarkImg = cornerMark.getChildNodeValue("corner_mark_img");
							// The corner-mark image is added to the same posters list as the title
							// images.
							imageListAddItem(posters, cornerMarkImg, "corner-mark");
						}
					}
					resultList.setAttribute("size", resultList.size());
					return resultList;
				} catch (Exception e) {
					XulLog.e(MediaDetailProvider.this.TAG, e);
				} finally {
					// In this collection finishPullData runs in finally, so one response ends
					// pulling whether parsing succeeds or fails.
					finishPullData();
				}

				// Reached only after an exception, because the try block returns on success.
				throw new XulPullCollectionException(XulUtils.tryParseInt("101301502"), "get media info failed!");
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				// Joins the video id of each media-id value with commas. For values with ids a and
				// b the query value is "a,b"; the length check keeps a comma from leading the
				// list.
				XulClauseInfo.Conditions mediaIds = clauseInfo.getCondition(DK_MEDIA_ID);
				String[] values = mediaIds.getValues();
				StringBuilder ids = new StringBuilder();
				for (String v : values) {
					MediaId mediaIdInfo = parseMediaId(v);
					if (ids.length() != 0) {
						ids.append(",");
					}
					ids.append(mediaIdInfo.videoId);
				}
				return XulHttpStack.newTask("n39_a_20")
						.addQuery("nns_video_ids", ids.toString())
						.addQuery("nns_info_type", "base_info,corner_mark");
			}
		};
		return pullDataCollection;
	}

	public XulPullDataCollection requestVodInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final MediaId mediaId) {
		XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 300) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				// Each page parses into a fresh media node; buildVodInfo returns the server's
				// total episode count from count_num.
				XulDataNode result = XulDataNode.obtainDataNode("media");

				int totalSubItem = buildVodInfo(result, data);

				// Pulling stops once pages times page size reaches the total. With a total of 450
				// and size 300, index 1 gives 300 and pulling continues, while index 2 gives 600
				// and pulling stops. A total of 0, from unparseable data or a missing index_list,
				// stops pulling as soon as the product is zero or more.
				if (_curPageIdx * _curPageSize >= totalSubItem) {
					finishPullData();
					result.appendChild("loadFinished", "true");
				}
				return result;
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				// Page index and size come from the collection, so each pull asks the server for
				// the next slice of the episode list.
				return XulHttpStack.newTask("n3_a_a_14")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_type", mediaId.videoTypeId())
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", curPageSize);
			}
		};
		return pullDataCollection;
	}

	/**
	 * Fills result from the parsed detail response and returns the count_num total used for
	 * paging. A null parse appends nothing and returns 0.
	 */
	private int buildVodInfo(XulDataNode result, InputStream serverData) {
		XulDataNode root = parseServerData(serverData);

		if (root == null) {
			return 0;
		}

		String mediaId = root.getAttributeValue("id");
		String videoType = "0";
		// The media id is rebuilt with video type "0"; playlist items reuse the same id and type,
		// adding their episode index.
		result.appendChild("id", buildMediaId(mediaId, videoType));
		result.appendChild("name", root.getAttributeValue("name"));
		result.appendChild("desc", root.getAttributeValue("desc"));

		// tags
		XulDataNode tags = result.appendChild("tags");
		DataModelUtils.addNotEmptyTag(tags, null, "sort", root.getAttributeValue("kind"));
		DataModelUtils.addNotEmptyTag(tags, null, "country", root.getAttributeValue("area"));
		DataModelUtils.addNotEmptyTag(tags, null, "years", root.getAttributeValue("show_time"));
		DataModelUtils.addNotEmptyTag(tags, null, "score", root.getAttributeValue("user_score"));
		DataModelUtils.addNotEmptyTag(tags, null, "play-count", root.getAttributeValue("play_count"));

		// related_persons
		XulDataNode relatedPersons = result.appendChild("related_persons");
		XulDataNode item;

		// actor_list
		XulDataNode actorListNode = root.getChildNode("actor_list");
		if (actorListNode != null) {
			// actor node
			for (XulDataNode actorNode = actorListNode.getFirstChild(); actorNode != null; actorNode = actorNode.getNext()) {
				item = relatedPersons.appendChild("item");
				item.setAttribute("role", "actor");
				item.appendChild("id", actorNode.getAttributeValue("id"));
				item.appendChild("name", actorNode.getAttributeValue("name"));
				item.appendChild("role", "actor");
			}
		}

		// director_list
		XulDataNode directorList = root.getChildNode("director_list");
		if (directorList != null) {
			// director node
			for (XulDataNode actorNode = directorList.getFirstChild(); actorNode != null; actorNode = actorNode.getNext()) {
				item = relatedPersons.appendChild("item");
				item.setAttribute("role", "director");
				item.appendChild("id", actorNode.getAttributeValue("id"));
				item.appendChild("name", actorNode.getAttributeValue("name"));
				item.appendChild("role", "director");
			}
		}
		relatedPersons.setAttribute("size", String.valueOf(relatedPersons.size()));
		result.appendChild(DataModelUtils.getPostersNode(root));
		// index_list
		int totalSubItem = 0;

		XulDataNode indexListNode = root.getChildNode("index_list");
		if (indexListNode != null) {
			// index node
			XulDataNode playlist = result.appendChild("playlist");
			playlist.setAttribute("type", "main");

			for (XulDataNode playNode = indexListNode.getFirstChild(); playNode != null; playNode = playNode.getNext()) {

				item = playlist.appendChild("item");
				String index = playNode.getAttributeValue("index");
				// Server indexes are shifted up by one for display, so index "0" becomes 1. The
				// item id keeps the raw index string.
				item.setAttribute("index", XulUtils.tryParseInt(index) + 1);
				item.appendChild("id", buildMediaId(mediaId, videoType, index));
				item.appendChild("episodeId", playNode.getAttributeValue("id"));
				String name = playNode.getAttributeValue("name");

				if (!TextUtils.isEmpty(name)) {
					item.appendChild("name", name);
				}

				String desc = playNode.getAttributeValue("desc");
				if (!TextUtils.isEmpty(desc)) {
					item.appendChild("desc", desc);
				}

				// media_list
				XulDataNode mediaListNode = playNode.getChildNode("media_list");

				// Each resolution type is added with a leading comma, and substring(1) below drops
				// the first one. For types hd and sd plus auto the buffer is ",hd,sd,auto" and the
				// stored value is "hd,sd,auto".
				StringBuffer resolutionBuffer = new StringBuffer();
				if (mediaListNode != null) {
					// media
					for (XulDataNode mediaNode = mediaListNode.getFirstChild(); mediaNode != null; mediaNode = mediaNode.getNext()) {
						String resolution = mediaNode.getAttributeValue("type");
						if (!TextUtils.isEmpty(resolution)) {
							resolutionBuffer.append("," + resolution);
						}
					}
				}

				// hls_multi_kbps is read from the root, not the episode, so a value of "1" adds
				// "auto" to every item's resolution list.
				String hlsMultiKbps = root.getAttributeValue("hls_multi_kbps");

				if (!TextUtils.isEmpty(hlsMultiKbps) && "1".equals(hlsMultiKbps)) {
					resolutionBuffer.append(",auto");
				}

				if (resolutionBuffer.length() > 0) {
					item.appendChild("resolution", resolutionBuffer.substring(1));
				}
			}
			String totalNum = indexListNode.getAttributeValue("count_num");

			playlist.setAttribute("size", playlist.size());
			// size is the number of items in this page, while total is the server's full count_num
			// string.
			playlist.setAttribute("total", totalNum);
			totalSubItem = XulUtils.tryParseInt(totalNum);
		}

		return totalSubItem;
	}

	private XulDataNode parseServerData(InputStream serverData) {
		XulDataNode result = null;
		try {
			// Parse errors are logged as a warning and become a null return, which callers treat
			// as empty data.
			result = XulDataNode.build(serverData);
		} catch (Exception e) {
			XulLog.w(TAG, "Parse media data failed!");
		}
		return result;
	}

	/**
	 * 集片信息请求
	 */
	public XulDataOperation requestVodInfoV3(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final MediaId mediaId) {
		// exec sends one asynchronous request and returns true at once; the built node reaches the
		// callback later through ctx.deliverResult.
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();

				XulHttpStack.newTask("n39_a_24")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_type", mediaId.videoTypeId())
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {

								try {
									XulDataNode result = XulDataNode.obtainDataNode("media");
									XulDataNode data = XulDataNode.build(response.data);
									buildVodInfoV3(result, data);
									// The clause is captured before the request so the delivery
									// inside the response handler can name it.
									ctx.deliverResult(callback, clause, result);
								} catch (Exception e) {
									e.printStackTrace();
									ctx.deliverResult(callback, clause, XulDataNode.obtainDataNode("media"));
								}

								// On a parse failure the error is printed and the callback
								// receives an empty media node.
								return 0;
							}
						});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 *
	 * 直播频道信息请求
	 */
	public XulDataOperation requestChannelInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final MediaId mediaId) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				// Channel requests use a sub-index of "begin,end" in epoch seconds to add day,
				// start time and length to the query.
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n39_a_24")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_type", mediaId.videoTypeId());

				try {
					String[] timeRange = mediaId.subIndex.split(",");

					// Unparseable values fall back to -1. For begin 1000 and end 4600 the length
					// sent is 3600 seconds.
					long begin = XulUtils.tryParseLong(timeRange[0], -1);

					long end = XulUtils.tryParseLong(timeRange[1], -1);

					SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
					SimpleDateFormat time = new SimpleDateFormat("HHmmss");
					// Both formatters use XulTime's zone, so the date and time strings match that
					// zone, not the device default.
					date.setTimeZone(XulTime.getTimeZone());
					time.setTimeZone(XulTime.getTimeZone());
					Date beginDate = new Date(begin * 1000);

					httpTask
							.addQuery("nns_day", date.format(beginDate))
							.addQuery("nns_begin", time.format(beginDate))
							.addQuery("nns_time_len", String.valueOf(end - begin));

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {

						try {
							XulDataNode result = XulDataNode.obtainDataNode("channel");
							XulDataNode data = XulDataNode.build(response.data);

							buildChannelInfo(result, data);

							ctx.deliverResult(callback, clause, result);
						} catch (Exception e) {
							e.printStackTrace();
							ctx.deliverResult(callback, clause, XulDataNode.obtainDataNode("channel"));
						}

						return 0;
					}
				});

				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Reads the "i" child of the response. Any missing level (i, arg_list/live_info, or playbill)
	 * leaves result with only the fields added before that point.
	 */
	private void buildChannelInfo(XulDataNode result, XulDataNode cmsData) {

		final XulDataNode rootDataNode = cmsData.getChildNode("i");
		XulDataNode dataNode;

		if (rootDataNode != null) {
			// 影片名称
			result.appendChild("name", rootDataNode.getChildNodeValue("name"));

			// arg list / live info 节点
			final XulDataNode liveInfoDataNode = rootDataNode.getChildNode("arg_list", "live_info");

			if (liveInfoDataNode != null) {
				result.appendChild("channel_num", liveInfoDataNode.getChildNodeValue("pindao_order"));

				// 当前直播信息 节点
				XulDataNode playbillDataNode = liveInfoDataNode.getChildNode("playbill");
				if (playbillDataNode != null) {
					// 直播节目单列表
					XulDataNode playbillList = result.appendChild("playbill_list");
					// 直播节目单列表元素
					XulDataNode playbill;
					for (dataNode = playbillDataNode.getFirstChild(); dataNode != null; dataNode = dataNode.getNext()) {
						// Each playbill entry becomes one node whose name, begin_time and time_len
						// are copied unchanged as attributes.
						playbill = playbillList.appendChild("playbill");
						playbill.setAttribute("name", dataNode.getChildNodeValue("name"));
						playbill.setAttribute("begin_time", dataNode.getChildNodeValue("begin_time"));
						playbill.setAttribute("time_len", dataNode.getChildNodeValue("time_len"));
					}
				}
			}
		}
	}

	/**
	 * 新协议下的节目详情信息
	 */
	private void buildVodInfoV3(XulDataNode result, XulDataNode serverData) {
		// Only the first child of the response is read. Without an arg_list/vod_info node the
		// method returns before adding anything, even the id.
		if (serverData != null) {

			XulDataNode firstChild = serverData.getFirstChild();
			if (firstChild != null) {
				// 基本信息
				XulDataNode vodInfoNode = firstChild.getChildNode("arg_list", "vod_info");
				String mediaId;

				if (vodInfoNode == null) {
					return;
				}

				mediaId = firstChild.getChildNodeValue("id");
				String videoType = "0";
				result.appendChild("id", buildMediaId(mediaId, videoType));
				// addNotEmptyChild always appends the child, writing an empty string when the
				// value is null or empty, so these nodes are present in every built result.
				addNotEmptyChild(result, "name", firstChild.getChildNodeValue("name"));
				addNotEmptyChild(result, "summary", vodInfoNode.getChildNodeValue("summary"));
				addNotEmptyChild(result, "cp_id", vodInfoNode.getChildNodeValue("cp_id"));
				addNotEmptyChild(result, "watch_focus", vodInfoNode.getChildNodeValue("watch_focus"));
				addNotEmptyChild(result, "index_count", vodInfoNode.getChildNodeValue("index_count"));
				addNotEmptyChild(result, "video_new_index", vodInfoNode.getChildNodeValue("video_new_index"));
				addNotEmptyChild(result, "view_type", vodInfoNode.getChildNodeValue("view_type"));
				// tags
				XulDataNode tags = result.appendChild("tags");
				// The empty default keeps replaceAll from running on null. Slashes in kind become
				// spaces, so "Drama/Comedy" turns into "Drama Comedy".
				DataModelUtils.addNotEmptyTag(tags, null, "sort", vodInfoNode.getChildNodeValue("kind","").replaceAll("/", " "));
				DataModelUtils.addNotEmptyTag(tags, null, "country", vodInfoNode.getChildNodeValue("area"));
				DataModelUtils.addNotEmptyTag(tags, null, "years", vodInfoNode.getChildNodeValue("show_time"));
				DataModelUtils.addNotEmptyTag(tags, null, "score", vodInfoNode.getChildNodeValue("user_score"));
				DataModelUtils.addNotEmptyTag(tags, null, "play-count", vodInfoNode.getChildNodeValue("play_count"));
				DataModelUtils.addNotEmptyTag(tags, null, "time_len", vodInfoNode.getChildNodeValue("time_len"));
				DataModelUtils.addNotEmptyTag(tags, null, "actor", vodInfoNode.getChildNodeValue("actor"));
				DataModelUtils.addNotEmptyTag(tags, null, "director", vodInfoNode.getChildNodeValue("director"));

				// related_persons
				XulDataNode relatedPersons = result.appendChild("related_persons");
				XulDataNode item;

				// actor_list
				XulDataNode actorListNode = vodInfoNode.getChildNode("actor_label_list", "actor_label");
				if (actorListNode != null) {
					// actor node
					for (XulDataNode actorNode = actorListNode.getFirstChild(); actorNode != null; actorNode = actorNode.getNext()) {
						item = relatedPersons.appendChild("item");
						item.setAttribute("role", "actor");
						item.appendChild("id", actorNode.getChildNodeValue("label_id"));
						addNotEmptyChild(item, "name", actorNode.getChildNodeValue("name"));
						item.appendChild("role", "actor");
					}
				}

				// director_list
				XulDataNode directorList = vodInfoNode.getChildNode("director_label_list", "director_label");
				if (directorList != null) {
					// director node
					for (XulDataNode actorNode = directorList.getFirstChild(); actorNode != null; actorNode = actorNode.getNext()) {
						item = relatedPersons.appendChild("item");
						item.setAttribute("role", "director");
						item.appendChild("id", actorNode.getChildNodeValue("label_id"));
						addNotEmptyChild(item, "name", actorNode.getChildNodeValue("name"));
						item.appendChild("role", "director");
					}
				}
				relatedPersons.setAttribute("size", String.valueOf(relatedPersons.size()));

				// Posters come from the first child through the V3 helper, not from vod_info.
				result.appendChild(DataModelUtils.getPostersNodeV3(firstChild));

			}
		}
	}

	/**
	 * Appends exactly one child whatever the input; null and empty values both become "".
	 */
	private void addNotEmptyChild(XulDataNode result, String tag, String nodeValue) {
		if (TextUtils.isEmpty(nodeValue)) {
			result.appendChild(tag, "");
		} else {
			result.appendChild(tag, nodeValue);
		}
	}

	/**
	 * Reads six image attributes and writes them as a named poster list. If all are empty, no list
	 * node is added at all.
	 */
	private void buildItemImages(XulDataNode node, XulDataNode itemInfo, String imgNodeName) {
		String imgLarge = itemInfo.getAttributeValue("img_0");
		String imgMiddle = itemInfo.getAttributeValue("img_1");
		String imgSmall = itemInfo.getAttributeValue("img_2");
		String imgH = itemInfo.getAttributeValue("img_h");
		String imgV = itemInfo.getAttributeValue("img_v");
		String imgS = itemInfo.getAttributeValue("img_s");

		// Main image priority is middle, vertical, horizontal, large, small, square. For example,
		// with only img_h and img_s set, main is img_h.
		String mainImage = selectFirstNotEmptyString(imgMiddle, imgV, imgH, imgLarge, imgSmall, imgS);

		if (!TextUtils.isEmpty(mainImage)) {
			XulDataNode posters = node.appendChild(imgNodeName);
			// Besides main, each size and shape gets its own entry through imageListAddItem, so
			// the main URL also appears under its own label.
			imageListAddItem(posters, mainImage, "main");
			imageListAddItem(posters, imgLarge, "large");
			imageListAddItem(posters, imgMiddle, "middle");
			imageListAddItem(posters, imgSmall, "small");
			imageListAddItem(posters, imgV, "vertical");
			imageListAddItem(posters, imgH, "horizontal");
			imageListAddItem(posters, imgS, "square");
		}
	}
}
