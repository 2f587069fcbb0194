/*
 * Serves recommendation data for one data-provider target. execClause answers three page types
 * straight from ProviderCacheManager. Two of them return a cached node as it is, and the chart
 * type merges two cached top charts into one decorated ranks node. Any other type goes to
 * fetchRecommendation, which execPullClause also uses. fetchRecommendation picks an HTTP-backed
 * pull collection from the type, category id and media id conditions: video recommendations for
 * vod media ids, or a paged programme list for playback category ids. In each collection,
 * createHttpTask builds the request and buildResult turns the reply into a list node; unsupported
 * input yields null.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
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
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RecommendationProvider extends TestProvider {
	public static final String TARGET_NAME = DP_RECOMMENDATION;

	/**
	 * Registers one shared instance under TARGET_NAME, so every clause for that target is served
	 * by the same object; this class declares no instance fields to hold per-request state.
	 */
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new RecommendationProvider());
	}

	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo)
			throws XulDataException {
		// Only verb 1 is handled; any other verb gets null instead of an operation.
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		// The type condition chooses the branch. A missing type (null) falls through to the last
		// branch, where fetchRecommendation looks at the category and media id conditions instead.
		final String type = clauseInfo.getConditionValue(DK_TYPE);

		if (DKV_TYPE_MAINPAGE.equals(type)) {
			return new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					XulDataNode mainPageRecommendation;
					// Delivers whatever the cache holds under this key, which is null when nothing
					// has been cached; no fetch happens here.
					mainPageRecommendation = (XulDataNode) ProviderCacheManager
							.getCachedObject(
									CACHE_RECOMMENDATION_MAIN_PAGE);
					ctx.deliverResult(callback, clauseInfo.getClause(), mainPageRecommendation);
					return true;
				}
			};
		} else if (DKV_TYPE_VOD_MAINPAGE.equals(type)) {
			return new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					// The cat condition is read when the operation runs, not when it is built, and
					// is appended to CACHE_TEMPLATE_PREFIX to form the key, so each page id has
					// its own cache entry.
					final String pageId = clauseInfo.getConditionValue(DK_CAT);
					XulDataNode mainPageRecommendation;
					mainPageRecommendation = (XulDataNode) ProviderCacheManager
							.getCachedObject(
									CACHE_TEMPLATE_PREFIX + pageId);
					ctx.deliverResult(callback, clauseInfo.getClause(), mainPageRecommendation);
					return true;
				}
			};
		} else if (DKV_TYPE_CP_TOP.equals(type)) {
			return new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) throws XulDataException {
					XulDataNode iqyTop3;
					XulDataNode mgtvTop3;
					iqyTop3 = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_IQY_TOP_CHART);
					mgtvTop3 = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_MGTV_TOP_CHART);
					// ranks gets one group per chart found in the cache, always the first chart
					// before the second. A missing chart adds no group, so if only the second
					// chart is cached, its group sits first in ranks.
					XulDataNode ranks = XulDataNode.obtainDataNode("ranks");
					XulDataNode group;

					if (iqyTop3 != null) {
						group = XulDataNode.obtainDataNode("group");
						XulDataNode srcNode;
						XulDataNode images;
						// Only the first three entries are decorated and copied into the group,
						// each with its rank badge 1 to 3 and a background. The first uses a
						// chart-specific image, the second and third a solid colour.
						if ((srcNode = iqyTop3.getFirstChild()) != null) {
							// Each entry is a clone of the cached one, and all decoration below is
							// applied to that clone.
							XulDataNode entry = srcNode.makeClone();
							images = entry.getChildNode("images");
							images.appendChild("image", "file:///.assets/images/tw_rank/rank1.png")
									.setAttribute("type", "rank");
							images.appendChild("image", "file:///.assets/images/tw_rank/rank_group_bg1.jpg")
									.setAttribute("type", "background");
							group.appendChild(entry);

							if ((srcNode = srcNode.getNext()) != null) {
								entry = srcNode.makeClone();
								images = entry.getChildNode("images");
								images.appendChild("image", "file:///.assets/images/tw_rank/rank2.png")
										.setAttribute("type", "rank");
								images.appendChild("image", "@color:FF76BFE8")
										.setAttribute("type", "background");
								group.appendChild(entry);
								if ((srcNode = srcNode.getNext()) != null) {
									entry = srcNode.makeClone();
									images = entry.getChildNode("images");
									images.appendChild("image", "file:///.assets/images/tw_rank/rank3.png")
											.setAttribute("type", "rank");
									images.appendChild("image", "@color:FF349BD4").setAttribute("type", "background");
									group.appendChild(entry);
								}
							}
						}
						// The group is added even if the chart had no children, giving an empty
						// group in that position.
						ranks.appendChild(group);
					}
					if (mgtvTop3 != null) {
						group = XulDataNode.obtainDataNode("group");
						XulDataNode srcNode;
						XulDataNode images;
						// Same three-step decoration as the first chart, with its own background
						// image and colours.
						if ((srcNode = mgtvTop3.getFirstChild()) != null) {
							XulDataNode entry = srcNode.makeClone();
							images = entry.getChildNode("images");
							images.appendChild("image", "file:///.assets/images/tw_rank/rank1.png")
									.setAttribute("type", "rank");
							images.appendChild("image", "file:///.assets/images/tw_rank/rank_group_bg2.jpg")
									.setAttribute("type", "background");

							group.appendChild(entry);
							if ((srcNode = srcNode.getNext()) != null) {
								entry = srcNode.makeClone();
								images = entry.getChildNode("images");
								images.appendChild("image", "file:///.assets/images/tw_rank/rank2.png")
										.setAttribute("type", "rank");
								images.appendChild("image", "@color:FFCD70A1").setAttribute("type", "background");
								group.appendChild(entry);

								if ((srcNode = srcNode.getNext()) != null) {
									entry = srcNode.makeClone();
									images = entry.getChildNode("images");
									images.appendChild("image", "file:///.assets/images/tw_rank/rank3.png")
											.setAttribute("type", "rank");
									images.appendChild("image", "@color:FFC15A8B").setAttribute("type", "background");
									group.appendChild(entry);
								}
							}
						}
						ranks.appendChild(group);
					}
					// If neither chart is cached, ranks is delivered with no children rather than
					// as null.
					ctx.deliverResult(callback, clauseInfo.getClause(), ranks);
					return true;
				}
			};
		} else {
			// The returned pull collection serves as the operation here, so any type not matched
			// above, including null, reaches the HTTP-backed lookups.
			return fetchRecommendation(ctx, clauseInfo, type);
		}
	}

	private XulPullDataCollection fetchRecommendationByMediaId(XulDataServiceContext ctx,
															   XulClauseInfo clauseInfo,
															   String mId) {
		// An empty or null id gives null, and so does an id that parseMediaId rejects.
		if (TextUtils.isEmpty(mId)) {
			return null;
		}

		DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(mId);
		if (!mediaId.isValid()) {
			return null;
		}

		// Only vod media ids produce a collection; playback and any other video type give null.
		if ("vod".equals(mediaId.videoType)) {
			return fetchVodRecommendationByMediaId(ctx, clauseInfo, mId);
		} else if ("playback".equals(mediaId.videoType)) {
			return null;
		} else {
			return null;
		}
	}

	private XulPullDataCollection fetchRecommendationByCategoryId(XulDataServiceContext ctx,
															   XulClauseInfo clauseInfo,
															   String catId) {
		if (TextUtils.isEmpty(catId)) {
			return null;
		}

		DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(catId);
		if (!categoryId.isValid()) {
			return null;
		}

		// Only playback categories produce a collection, the paged programme list; vod and any
		// other category type give null.
		if ("vod".equals(categoryId.categoryType)) {
			return null;
		} else if ("playback".equals(categoryId.categoryType)) {
			return fetchPlaybillRecommendation(ctx, clauseInfo, categoryId);
		} else {
			return null;
		}
	}

	@Override
	public XulPullDataCollection execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo)
			throws XulDataException {
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		final String type = clauseInfo.getConditionValue(DK_TYPE);
		// Unlike execClause, this path does not check for the cached page types. They reach
		// fetchRecommendation, match none of its branches and give null.
		return fetchRecommendation(ctx, clauseInfo, type);
	}

	private XulPullDataCollection fetchRecommendation(XulDataServiceContext ctx, XulClauseInfo clauseInfo,
														String type) {
		XulPullDataCollection pullDataOperation = null;
		// With no type, a non-empty category id wins over a media id: if both are present, only
		// the category lookup runs, and if neither is present, the result stays null.
		if (type == null) {
			String catId = clauseInfo.getConditionValue(DK_CAT);
			String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
			if (!TextUtils.isEmpty(catId)) {
				pullDataOperation = fetchRecommendationByCategoryId(ctx, clauseInfo, catId);
			} else if (!TextUtils.isEmpty(mediaId)) {
				pullDataOperation = fetchRecommendationByMediaId(ctx, clauseInfo, mediaId);
			}
		} else if (DKV_TYPE_USER.equals(type)) {
			String catId = clauseInfo.getConditionValue(DK_CAT);
			// The user type always goes by category id. The media type goes by media id straight
			// to the vod lookup, skipping the video-type check in fetchRecommendationByMediaId.
			// Any other type returns null.
			pullDataOperation = fetchRecommendationByCategoryId(ctx, clauseInfo, catId);
		} else if (DKV_TYPE_MEDIA.equals(type)) {
			String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
			pullDataOperation = fetchVodRecommendationByMediaId(ctx, clauseInfo, mediaId);
		}
		return pullDataOperation;
	}

	//获取推荐位
	public XulPullDataCollection fetchVodRecommendationByMediaId(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String mId) {
		if (!TextUtils.isEmpty(mId)) {
			final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(mId);
			if (mediaId.isValid()) {
				// createHttpTask supplies the request and buildResult parses the reply; mediaId is
				// captured from the enclosing call.
				XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {
					@Override
					protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
						try {
							XulDataNode root = XulDataNode.build(data);
							XulDataNode resultList = XulDataNode.obtainDataNode("list");
							if (root != null) {
								// Each top-level child of the reply becomes one item, in reply
								// order; a null root gives an empty list of size 0.
								for (XulDataNode recommend = root.getFirstChild(); recommend != null; recommend = recommend.getNext()) {
									XulDataNode item = resultList.appendChild("item");
									final String videoType = recommend.getAttributeValue("video_type");
									final String videoId = recommend.getAttributeValue("video_id");
									// Composite ids are built with DataModelUtils from the reply's
									// separate attributes, and the raw video_id and video_type are
									// kept alongside them.
									final String categoryId = DataModelUtils.buildCategoryId(recommend.getAttributeValue("media_assets_id"), recommend.getAttributeValue("category_id"));

									item.appendChild("name", recommend.getAttributeValue("name"));
									item.appendChild("video_id", videoId);
									item.appendChild("video_type", videoType);
									item.appendChild("view_type", recommend.getAttributeValue("view_type"));
									item.appendChild("categoryId", categoryId);

									final String mediaId = DataModelUtils.buildMediaId(videoId, videoType);
									item.appendChild("id", mediaId);
									item.appendChild(DataModelUtils.getPostersNode(recommend));
								}
							}
							// size records the number of items appended above.
							resultList.setAttribute("size", resultList.size());
							return resultList;
						} catch (Exception e) {
							XulLog.e(RecommendationProvider.this.TAG, e);
							throw new XulPullCollectionException(XulUtils.tryParseInt("103301405"), "Get data failed!");
						}
					}

					@Override
					protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
						// The page index and size are ignored, so every page request carries the
						// same two query parameters, both taken from the parsed media id.
						return XulHttpStack.newTask("n3_a_d_9")
								.addQuery("nns_video_id", mediaId.videoId)
								.addQuery("nns_video_type", mediaId.videoTypeId());
					}
				};
				return pullDataCollection;
			}
		}
		return null;
	}

	// 获取节目推荐
	private XulPullDataCollection fetchPlaybillRecommendation(XulDataServiceContext ctx,
															  XulClauseInfo clauseInfo,
															  final DataModelUtils.CategoryId categoryId) {
		// Unlike the vod lookup, this collection is paged. It is built with 0 and 30, and
		// createHttpTask forwards the page index and size it receives.
		XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 30) {
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode root = XulDataNode.build(data);
					XulDataNode resultList = XulDataNode.obtainDataNode("list");

					// Programme entries sit under l, then il. If l is missing, il is null too: the
					// loop adds no items, but the list still carries the category id.
					XulDataNode lNode = root.getChildNode("l");
					XulDataNode ilNode = (lNode == null) ? null : lNode.getChildNode("il");
					resultList.appendChild("id", categoryId.toString());
					XulDataNode subItems = resultList.appendChild("sub_items");
					if (lNode != null) {
						XulDataNode pageInfo = lNode.getChildNode("page_ctrl");
						int curPage = XulUtils.tryParseInt(pageInfo.getChildNodeValue("cur_page"));
						int totalPage = XulUtils.tryParseInt(pageInfo.getChildNodeValue("total_page"));
						// Once the current page reaches the total, finishPullData ends further
						// paging. For example, cur_page 3 of total_page 3 stops, while 2 of 3
						// allows another request.
						if (curPage >= totalPage) {
							finishPullData();
						}
					}
					// Created per call because SimpleDateFormat is not thread-safe. It parses in
					// the time zone requested from the server (zone 8).
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
					for (XulDataNode video = (ilNode == null) ? null : ilNode.getFirstChild(); video != null; video = video.getNext()) {
						XulDataNode item = subItems.appendChild("item");
						final String videoId = video.getChildNodeValue("id");
						String name = video.getChildNodeValue("name");
						String desc = video.getChildNodeValue("info");
						String userScore = video.getChildNodeValue("score");

						item.appendChild("name", name);
						item.appendChild("desc", desc);
						XulDataNode tags = item.appendChild("tags");
						DataModelUtils.addNotEmptyTag(tags, null, "score", userScore);

						String imgV = video.getChildNodeValue("img_v");
						String imgH = video.getChildNodeValue("img_h");
						String imgS = video.getChildNodeValue("img_s");
						String imgCM = video.getChildNodeValue("mark_img");

						XulDataNode postersNode = item.appendChild("posters");
						// The main poster is the first non-empty image in the order vertical,
						// horizontal, small; with no vertical image but a horizontal one, main
						// uses the horizontal image.
						String mainImg = DataModelUtils.selectFirstNotEmptyString(imgV, imgH, imgS);
						DataModelUtils.imageListAddItem(postersNode, mainImg, "main");
						DataModelUtils.imageListAddItem(postersNode, imgV, "vertical");
						DataModelUtils.imageListAddItem(postersNode, imgH, "horizontal");
						DataModelUtils.imageListAddItem(postersNode, imgS, "small");
						DataModelUtils.imageListAddItem(postersNode, imgCM, "corner-mark");
						postersNode.setAttribute("size", postersNode.size());

						XulDataNode argList = video.getChildNode("arg_list");
						final String videoType = argList.getChildNodeValue("video_type");
						final String viewType = argList.getChildNodeValue("view_type");
						item.appendChild("video_type", videoType);
						item.appendChild("view_type", viewType);
						item.appendChild("channel_name", argList.getChildNodeValue("live_name"));
						item.appendChild("channel_number", argList.getChildNodeValue("c_no"));

						String day = argList.getChildNodeValue("day");
						String time = argList.getChildNodeValue("begin_time");
						// A missing or unparsable time_len becomes 0, which makes end equal to
						// begin.
						int duration = XulUtils.tryParseInt(argList.getChildNodeValue("time_len"), 0);

						// day and time are joined to fill the yyyyMMddHHmmss pattern, and the +500
						// rounds the millisecond value to the nearest second: 1000000499 ms gives
						// 1000000, and 1000000500 gives 1000001.
						long beginTime = (sdf.parse(day + time).getTime() + 500) / 1000;
						String begin = String.valueOf(beginTime);
						// time_len is added directly to a seconds value, so it is treated as
						// seconds: begin 1000000 with time_len 1800 gives end 1001800.
						String end = String.valueOf(duration + beginTime);

						// The playback id joins the video id with the begin and end seconds, so
						// the same programme at another time gets a different id.
						String composedPlaybillId = DataModelUtils.buildMediaId(videoId, "playback", begin + "," + end);
						item.appendChild("id", composedPlaybillId);

						// The same begin and end are repeated as attributes of playback/time.
						XulDataNode playback = item.appendChild("playback");
						playback.appendChild("time")
								.setAttribute("begin", begin)
								.setAttribute("end", end);
					}
					subItems.setAttribute("size", subItems.size());
					return resultList;
				} catch (Exception e) {
					XulLog.e(RecommendationProvider.this.TAG, e);
					throw new XulPullCollectionException(XulUtils.tryParseInt("103300806"), "get recmd playbill failed!");
				}
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				// nns_time_zone 8 matches the GMT+08:00 zone used above to parse begin times, so
				// the two go together.
				return XulHttpStack.newTask("n39_a_15")
						.addQuery("nns_media_asset_id", categoryId.assetId)
						.addQuery("nns_category_id", categoryId.categoryId)
						.addQuery("nns_time_zone", 8)
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", curPageSize);
			}
		};
		return pullDataCollection;
	}
}
