/*
 * Runs one authorization request for a media item, a channel or a product and reports the outcome
 * through a listener. A caller builds the helper from an XulDataNode or a JSONObject of arguments
 * and then calls auth. If needed, auth waits for App creation, then runs a startup query and picks
 * a flow from the action argument. Media flows may first look up a display name or channel number,
 * then send a play-auth or detail-auth query; the product flow sends a product-auth query. Each
 * query outcome is reshaped into a node named "result" whose children use the RESULT_ keys and is
 * passed to notifyResult. The constructor sets the argument fields, every flow reads them, and
 * productAuth may overwrite productId.
 */
package com.dalnorix.aaa.app.helper;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Each instance holds one set of request arguments and one listener field. Because auth stores the
 * listener in that field, a later auth call on the same instance changes where any pending results
 * go.
 */
public class CPMediaAuthHelper {
	private static final String TAG = CPMediaAuthHelper.class.getSimpleName();
    /**
     * Child-node names in the result node handed to CPMediaAuthListener. The flows fill different
     * subsets of these keys, but every result node built in this class carries state and reason.
     */
    public static final String RESULT_STATE = "state";
    public static final String RESULT_NEW_STATE = "new_state";
    public static final String RESULT_REASON = "reason";
	public static final String RESULT_PLAYURL = "playurl";
	public static final String RESULT_VIDEO_ID = "video_id";
	public static final String RESULT_MEDIA_ID = "media_id";
	public static final String RESULT_MEDIA_QUALITY = "media_quality";
	public static final String RESULT_DRM_FLAG = "drm_flag";
	public static final String RESULT_DRM_ENCRYPT_SOLUTION = "drm_encrypt_solution";

    public static final String RESULT_PREVIEW = "preview";
    public static final String RESULT_PREVIEW_SECONDS = "preview_seconds";
    public static final String RESULT_PREVIEW_INFOS = "preview_infos";

	public static final String RESULT_NAME = "name";
	public static final String RESULT_CHANNEL_NO = "channel_no";
	public static final String RESULT_CP_ID = "cp_id";
    public static final String RESULT_BUY_INFO = "buy_info";

    public static final String RESULT_IS_SUPPORT_COUPON = "is_support_coupon";
    public static final String RESULT_COUPON_INFO = "coupon_info";
    public static final String RESULT_COUPON_TYPE_IDS = "coupon_type_ids";
    public static final String RESULT_EPISODE_ID = "episode_id";

    /**
     * Accepted values of the action argument. checkStartUp and mediaAuth compare them with equals,
     * so the spelling must match exactly.
     */
    private static final String MEDIA_AUTH = "MEDIA_AUTH";
	private static final String MEDIA_AUTH_AND_URL = "MEDIA_AUTH_AND_URL";
	private static final String GET_LAST_PLAY_CHANNEL = "GET_LAST_PLAY_CHANNEL";
	private static final String PRODUCT_AUTH = "PRODUCT_AUTH";

	/**
	 * Request arguments copied from the constructor input. They stay null when the input was null,
	 * and the JSON constructor sets an empty string for absent keys. The checks below use
	 * TextUtils.isEmpty, which treats null and empty alike.
	 */
	private String action;
	private String videoId;
	private String videoIndex;
	private String videoType;
	private String source;

	private String day;
	private String begin;
	private String timeLen;
	private String isPreview;
	private String serviceType;
	private String ipqamAreaCode;
	private String areaCode;

	private String cpId;

	private String cpVideoId;
	private String cpExpand;
	private String cpIndexId;
	private String cpMediaId;

	private String productId;
	private String productAuthType;

	private String quality;

	private String filterMediaIds;
	private String isBatchAuthIndex;

	/**
	 * Receives the result node of a flow, both for success and for errors. Each node comes from
	 * XulDataNode.obtainDataNode("result") and has at least state and reason children.
	 */
	public static interface CPMediaAuthListener {
		void onResult(XulDataNode resultNode);
	}

	/**
	 * Written by auth and read by notifyResult when a query callback fires. While it is null,
	 * results are dropped.
	 */
	private CPMediaAuthListener authListener;

	/**
	 * Reads each argument by its child-node name. The filter ids are read from the key
	 * nns_filter_media_ids. A null node leaves every field null, so checkStartUp matches no
	 * action.
	 */
	public CPMediaAuthHelper(XulDataNode argsNode) {
		if (argsNode != null) {
			action = argsNode.getChildNodeValue("action");
			videoId = argsNode.getChildNodeValue("video_id");
			source = argsNode.getChildNodeValue("source");
			videoIndex = argsNode.getChildNodeValue("video_index");
			videoType = argsNode.getChildNodeValue("video_type");
			day = argsNode.getChildNodeValue("day");
			begin = argsNode.getChildNodeValue("begin");
			timeLen = argsNode.getChildNodeValue("time_len");
			isPreview = argsNode.getChildNodeValue("is_preview");
			serviceType = argsNode.getChildNodeValue("service_type");
			ipqamAreaCode = argsNode.getChildNodeValue("ipqam_area_code");
			areaCode = argsNode.getChildNodeValue("area_code");
			cpId = argsNode.getChildNodeValue("cp_id");
			cpVideoId = argsNode.getChildNodeValue("cp_video_id");
			cpExpand = argsNode.getChildNodeValue("cp_expand");
			cpIndexId = argsNode.getChildNodeValue("cp_index_id");
			cpMediaId = argsNode.getChildNodeValue("cp_media_id");
			productId = argsNode.getChildNodeValue("product_id");
			productAuthType = argsNode.getChildNodeValue("product_auth_type");
			quality = argsNode.getChildNodeValue("quality");
			filterMediaIds = argsNode.getChildNodeValue("nns_filter_media_ids");
			isBatchAuthIndex = argsNode.getChildNodeValue("is_batch_auth_index");
		}
	}


	/**
	 * Uses the same key mapping as the node constructor. optString returns an empty string for a
	 * missing key, and a null object leaves every field null.
	 */
	public CPMediaAuthHelper(JSONObject authJson) {
		if (authJson != null) {
			action = authJson.optString("action");
			videoId = authJson.optString("video_id");
			source = authJson.optString("source");
			videoIndex = authJson.optString("video_index");
			videoType = authJson.optString("video_type");
			day = authJson.optString("day");
			begin = authJson.optString("begin");
			timeLen = authJson.optString("time_len");
			isPreview = authJson.optString("is_preview");
			serviceType = authJson.optString("service_type");
			ipqamAreaCode = authJson.optString("ipqam_area_code");
			areaCode = authJson.optString("area_code");
			cpId = authJson.optString("cp_id");
			cpVideoId = authJson.optString("cp_video_id");
			cpExpand = authJson.optString("cp_expand");
			cpIndexId = authJson.optString("cp_index_id");
			cpMediaId = authJson.optString("cp_media_id");
			productId = authJson.optString("product_id");
			productAuthType = authJson.optString("product_auth_type");
			quality = authJson.optString("quality");
			filterMediaIds = authJson.optString("nns_filter_media_ids");
			isBatchAuthIndex = authJson.optString("is_batch_auth_index");
		}
	}



	/**
	 * Stores the listener before any flow starts, because every flow ends in notifyResult, which
	 * reads this field.
	 */
	public void auth(final CPMediaAuthListener listener) {
		authListener = listener;
		// If App has not finished creating, checkStartUp is deferred to the init listener's
		// onCreated, so no query is sent before then.
		if (App.isAppCreated) {
			checkStartUp();
		} else {
			App.setAppInitListener(new App.AppInitListener() {
				@Override
				public void onCreated() {
					checkStartUp();
				}
			});
		}
	}

	/**
	 * Runs the startup query with restart set to true, then dispatches on action. On success, the
	 * errCode and data of that query are ignored. A startup error ends the request with that
	 * error's code and message.
	 */
	private void checkStartUp() {
        Log.d(TAG, "jdoe-- checkStartUp() called");
		XulDataService ds = XulDataService.obtainDataService();
		ds.query(TestProvider.DP_STARTUP).where("restart").is("true").exec(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
				// 获取最后播放的频道
				if (GET_LAST_PLAY_CHANNEL.equals(action)) {
					getLastPlayChannel();
				} else if (MEDIA_AUTH_AND_URL.equals(action) || MEDIA_AUTH.equals(action)) {
                    XulLog.i(TAG, "jdoe-- checkStartUp() onResult action ----> " + action);
					// Both media actions share this path and are only told apart later, in the
					// three-argument mediaAuth.
					mediaAuth();
				} else if (PRODUCT_AUTH.equals(action)) {
					productAuth();
				} else {
					// An unsupported or null action is only logged. notifyResult is not called, so
					// the listener receives nothing for this request.
					XulLog.e(TAG, "action is not support :" + action);
				}
			}

			@Override
			public void onError(XulDataService.Clause clause, int errCode) {
				// The state is the numeric error code as text and the reason is the clause
				// message, the same error shape the other flows use.
				XulLog.d(TAG, "clause:" + clause.getMessage() + " code:" + errCode);
				XulDataNode resultNode = XulDataNode.obtainDataNode("result");
				resultNode.appendChild(RESULT_STATE, String.valueOf(errCode));
				resultNode.appendChild(RESULT_REASON, clause.getMessage());
				notifyResult(resultNode);
			}
		});
	}

	/**
	 * The single exit point for every flow's result. Each path in this class builds its own node
	 * before calling here.
	 */
	private void notifyResult(XulDataNode resultNode) {
        Log.d(TAG, "jdoe-- notifyResult() authListener" + authListener);
		if (authListener != null) {
			authListener.onResult(resultNode);
		}
	}

	/**
	 * Picks a channel to authorize for playback: a stored media id if one exists, otherwise the
	 * first channel of the default live category.
	 */
	private void getLastPlayChannel() {
		// The key home_media is tried first. main_page_default_media_id is read only when
		// home_media is null or empty.
		String defaultMediaId = ProviderCacheManager.loadPersistentString("home_media");
		if (TextUtils.isEmpty(defaultMediaId)) {
			defaultMediaId = ProviderCacheManager.loadPersistentString("main_page_default_media_id");
		}
		// A stored id goes through fetchMediaInfo to get a name lookup. mediaAuth then routes it
		// to mediaPlayAuth because action is GET_LAST_PLAY_CHANNEL.
		if (!TextUtils.isEmpty(defaultMediaId)) {
			fetchMediaInfo(defaultMediaId);
			return;
		}

		// 拉取全部频道列表
		XulDataService ds = XulDataService.obtainDataService();
		// The category id is built from the stored asset id, an empty second part and the type
		// live.
		String assetId = ProviderCacheManager.loadPersistentString("terminal_default_channel_asset_id");
		String catId = DataModelUtils.buildCategoryId(assetId, "", "live");

		String filter = TestProvider.DKV_FILTER_MEDIA;
		ds.query(TestProvider.DP_CATALOGS)
				.where(TestProvider.DK_CAT).is(catId)
				.where(TestProvider.DK_FILTER).is(filter)
				.pull(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
						XulLog.i(TAG, ">>>>>>>>>>>>>>>频道获取成功");
						// A null catalog and a catalog without an item both report the same state
						// code, each with its own reason text.
						if (data == null) {
							XulDataNode resultNode = XulDataNode.obtainDataNode("result");
							resultNode.appendChild(RESULT_STATE, "101300608");
							resultNode.appendChild(RESULT_REASON, "频道列表数据为空");
							notifyResult(resultNode);
						} else {
							// Only this single item node is used: its id, its name and its channel
							// tag.
							XulDataNode channelItemNode = data.getChildNode("sub_items", "item");
							if (channelItemNode == null) {
								XulDataNode resultNode = XulDataNode.obtainDataNode("result");
								resultNode.appendChild(RESULT_STATE, "101300608");
								resultNode.appendChild(RESULT_REASON, "频道数据为空");
								notifyResult(resultNode);
							} else {
								String mId = channelItemNode.getChildNodeValue("id");
								String name = channelItemNode.getChildNodeValue("name");
								String channel_no = "";
								XulDataNode tagsNode = channelItemNode.getChildNode("tags");
								if (tagsNode != null) {
									XulDataNode tagNode = tagsNode.getFirstChild();
									// Scans every tag and keeps the value of the last one typed
									// channel. For example, tags typed channel "5", other and
									// channel "7" give "7". With no such tag, channel_no stays "".
									while (tagNode != null) {
										String type = tagNode.getAttributeValue("type");
										if ("channel".equals(type)) {
											channel_no = tagNode.getValue();
										}
										tagNode = tagNode.getNext();
									}

								}
								// This path calls mediaPlayAuth directly, skipping both
								// fetchMediaInfo and the action dispatch in mediaAuth.
								mediaPlayAuth(mId, name, channel_no);
							}
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
						XulLog.i(TAG, ">>>>>>>>>>>>>>>频道获取失败");
						XulDataNode resultNode = XulDataNode.obtainDataNode("result");
						resultNode.appendChild(RESULT_STATE, String.valueOf(errCode));
						resultNode.appendChild(RESULT_REASON, clause.getMessage());
						notifyResult(resultNode);
						// The error reaches the listener before the base class's onError runs.
						super.onError(clause, errCode);
					}
				});
	}

    /**
     * Builds the media id from video id, type and index, with the last three parts empty, then
     * looks up display info for it.
     */
    private void mediaAuth() {
        String mediaId = DataModelUtils.buildMediaId(videoId, videoType, videoIndex, "", "", "");
        fetchMediaInfo(mediaId);
    }

	/**
	 * Looks up a display name, and for live also a channel number, before authorizing. A lookup
	 * error or a missing field does not stop the request; it only leaves these values empty.
	 */
	private void fetchMediaInfo(final String mediaId) {
		XulLog.i(TAG, ">>>>>>>>>>>>>>>获取频道信息 n39_a_24");
		final DataModelUtils.MediaId _mediaId = DataModelUtils.parseMediaId(mediaId);
		XulDataService dataService = XulDataService.obtainDataService();
		XulDataService.QueryClause queryClause = dataService.query(TestProvider.DP_MEDIAINFO);
        // The type comes from the parsed id. vod queries video info, live queries the channel with
        // the cp id, and any other type or an empty video id skips the lookup.
        if (!TextUtils.isEmpty(_mediaId.videoId)) {
            if ("vod".equals(_mediaId.videoType)) {
                queryClause.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_VIDEO_INFO_V3)
                        .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                        .pull(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
                                String videoName = "";
                                // The name is taken only when it is non-empty, so a blank reply
                                // value keeps "".
                                if (data != null && !TextUtils.isEmpty(data.getChildNodeValue("name"))) {
                                    videoName = data.getChildNodeValue("name");
                                }
                                // VOD lookups never produce a channel number, so it is always ""
                                // on this path.
                                mediaAuth(mediaId, videoName, "");
                            }

                            @Override
                            public void onError(XulDataService.Clause clause, int errCode) {
                                mediaAuth(mediaId, "", "");
                            }
                        });
            } else if ("live".equals(_mediaId.videoType)) {
                queryClause.where(TestProvider.DK_ACTION).is(TestProvider.DKV_TYPE_CHANNEL)
                        .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                        .where(TestProvider.DK_CP_ID).is(cpId)
                        .exec(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
                                String videoName = "";
                                String channelNum = "";

                                if (data != null) {
                                    if (!TextUtils.isEmpty(data.getChildNodeValue("name"))) {
                                        videoName = data.getChildNodeValue("name");
                                    }
                                    if (!TextUtils.isEmpty(data.getChildNodeValue("channel_num"))) {
                                        channelNum = data.getChildNodeValue("channel_num");
                                    }
                                }

                                // Name and channel number are filled independently, and either may
                                // stay "".
                                mediaAuth(mediaId, videoName, channelNum);
                            }

                            @Override
                            public void onError(XulDataService.Clause clause, int errCode) {
                                mediaAuth(mediaId, "", "");
                            }
                        });
            } else {
                // An unknown type still continues to authorization, without display info.
                mediaAuth(mediaId, "", "");
            }
        } else {
            mediaAuth(mediaId, "", "");
        }
	}

	/**
	 * Second stage of the media flows. MEDIA_AUTH goes to detail auth. MEDIA_AUTH_AND_URL and
	 * GET_LAST_PLAY_CHANNEL go to play auth, which returns a URL. Any other action ends with state
	 * -100.
	 */
	private void mediaAuth(String mediaId, String videoName, String channelNo) {
		if (MEDIA_AUTH.equals(action)) {
            // Detail auth receives an empty channel number even when the live lookup found one.
            mediaDetailAuth(mediaId, videoName, "");
        } else if (MEDIA_AUTH_AND_URL.equals(action) || GET_LAST_PLAY_CHANNEL.equals(action)) {
			mediaPlayAuth(mediaId, videoName, channelNo);
		} else {
			XulDataNode resultNode = XulDataNode.obtainDataNode("result");
			resultNode.appendChild(RESULT_STATE, "-100");
			resultNode.appendChild(RESULT_REASON, "action参数错误");
			notifyResult(resultNode);
		}
	}

	/**
	 * Sends the play-auth query and maps the reply onto the result keys. The local variable action
	 * hides the field of the same name, and only the local one is read below.
	 */
	private void mediaPlayAuth(String mediaId, final String name, final String channelNo) {
        // 播放鉴权
		XulDataService dataService = XulDataService.obtainDataService();
		dataService.cancelClause();
		String action = TestProvider.DKV_ACT_APPLY_PLAY;
		// is_preview must be exactly "1" to select the preview play action; any other value,
		// including null, selects normal play.
		if ("1".equals(isPreview)) {
			action = TestProvider.DKV_ACT_APPLY_PREVIEW_PLAY;
			Log.i(TAG, ">>>>>>>>>>>>>>>播放鉴权 mediaId = " + mediaId + " n51_a_9");
		} else {
            action = TestProvider.DKV_ACT_APPLY_PLAY;
            Log.i(TAG, ">>>>>>>>>>>>>>>播放鉴权 mediaId = " + mediaId + " n51_a_8");
        }
		XulDataService.QueryClause queryClause = dataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
				.where(TestProvider.DK_ACTION).is(action)
				.where(TestProvider.DK_SERVICE_TYPE).is(serviceType)
				.where(TestProvider.DK_IPQAM_AREA_CODE).is(ipqamAreaCode);
		// A time window applies only when day and begin are both non-empty. Their concatenation
		// must match yyyyMMddHHmmss, which SimpleDateFormat parses in the device's default time
		// zone.
		if (!TextUtils.isEmpty(day) && !TextUtils.isEmpty(begin)) {
			// Without a length, the start time is sent as a live offset. A parse failure is
			// swallowed, and the offset is then simply omitted.
			if (TextUtils.isEmpty(timeLen)) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					Date d1 = df.parse(day + begin);
					long liveOffset = d1.getTime();
					XulLog.d(TAG, "liveOffset:" + liveOffset);
					// getTime returns milliseconds, so dividing by 1000 gives seconds. For
					// example, 5,000,000 ms is sent as "5000".
					queryClause.where(TestProvider.DK_LIVE_OFFSET).is(String.valueOf(liveOffset / 1000));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With a length, the id is rewritten as a playback id whose sub-index is a
				// start,end range in seconds.
				DataModelUtils.MediaId _mediaId = DataModelUtils.parseMediaId(mediaId);
				_mediaId.videoType = "playback";
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					Date d1 = df.parse(day + begin);
					// The end is the start plus timeLen seconds. For example, an instant of
					// 5,000,000 ms and a timeLen of "600" give "5000,5600". A non-numeric timeLen
					// throws before subIndex is set.
					String subIndex = String.valueOf(d1.getTime() / 1000) + "," + String.valueOf((d1.getTime() / 1000) + Long.valueOf(timeLen));
					XulLog.d(TAG, "subIndex:" + subIndex);
					_mediaId.subIndex = subIndex;
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// The id is rebuilt with type playback even when parsing failed and subIndex kept
				// its parsed value.
				mediaId = _mediaId.toString();
			}
		}

		// The cp media id is assembled from the five cp arguments, and resolution, filter ids and
		// the batch flag are passed through unchanged.
		queryClause.where(TestProvider.DK_MEDIA_ID).is(mediaId)
				.where(TestProvider.DK_CPMEDIA_ID).is(DataModelUtils.buildCPMediaId(cpId, cpVideoId, cpExpand, cpIndexId, cpMediaId))
				.where(TestProvider.DK_RESOLUTION).is(quality)
				.where(TestProvider.DK_FILTER_MEDIA_IDS).is(filterMediaIds)
				.where(TestProvider.DK_BATCH_AUTH_INDEX).is(isBatchAuthIndex)
				.exec(new XulDataCallback() {
					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
                        XulLog.i(TAG, "jdoe --mediaPlayAuth onError --> ");
						XulLog.e(TAG, "playVideo onError errCode:" + errCode);
						XulDataNode resultNode = XulDataNode.obtainDataNode("result");
						resultNode.appendChild(RESULT_STATE, String.valueOf(errCode));
						resultNode.appendChild(RESULT_REASON, clause.getMessage());
						notifyResult(resultNode);
					}

					@Override
					public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
                        XulLog.i(TAG, "jdoe --mediaPlayAuth onResult --> ");
						// A null reply gets its own state code, distinct from the detail-auth and
						// product-auth codes.
						if (data == null) {
							XulDataNode resultNode = XulDataNode.obtainDataNode("result");
							resultNode.appendChild(RESULT_STATE, "101300607");
							resultNode.appendChild(RESULT_REASON, "鉴权接口返回数据为空");
							notifyResult(resultNode);
						} else {
							// The reply's code and info become state and reason. The other reply
							// fields are copied with "" as the default when absent.
							String state = data.getChildNodeValue("code");
							String reason = data.getChildNodeValue("info");

							XulDataNode resultNode = XulDataNode.obtainDataNode("result");
							resultNode.appendChild(RESULT_STATE, state);
							resultNode.appendChild(RESULT_REASON, reason);
							resultNode.appendChild(RESULT_PLAYURL, data.getChildNodeValue("url", ""));
							resultNode.appendChild(RESULT_VIDEO_ID, data.getChildNodeValue("videoId", ""));
							resultNode.appendChild(RESULT_MEDIA_ID, data.getChildNodeValue("mediaId", ""));
							resultNode.appendChild(RESULT_MEDIA_QUALITY, data.getChildNodeValue("mediaQuality", ""));
							resultNode.appendChild(RESULT_DRM_FLAG, data.getChildNodeValue("drmFlag", ""));
							resultNode.appendChild(RESULT_DRM_ENCRYPT_SOLUTION, data.getChildNodeValue("drmEncryptSolution", ""));
							resultNode.appendChild(RESULT_PREVIEW, data.getChildNodeValue("preview", ""));
							resultNode.appendChild(RESULT_PREVIEW_SECONDS, data.getChildNodeValue("preview_seconds", ""));
							resultNode.appendChild(RESULT_PREVIEW_INFOS, data.getChildNodeValue("preview_infos", ""));
							// name and channelNo come from the earlier lookup or the channel list,
							// not from this reply.
							resultNode.appendChild(RESULT_NAME, name);
							resultNode.appendChild(RESULT_CHANNEL_NO, channelNo);
							resultNode.appendChild(RESULT_CP_ID, cpId);
							resultNode.appendChild(RESULT_BUY_INFO, data.getChildNodeValue("buy_info", ""));
							resultNode.appendChild(RESULT_EPISODE_ID, data.getChildNodeValue("episodeId", ""));
							// The coupon keys are added only when the reply has arg_list, so
							// callers can find them missing.
							XulDataNode argListNode = data.getChildNode("arg_list");
							if (argListNode != null) {
								resultNode.appendChild(RESULT_IS_SUPPORT_COUPON, argListNode.getChildNodeValue("is_support_coupon", ""));
								resultNode.appendChild(RESULT_COUPON_INFO, argListNode.getChildNodeValue("coupon_info", ""));
								resultNode.appendChild(RESULT_COUPON_TYPE_IDS, argListNode.getChildNodeValue("coupon_type_ids", ""));
							}
							// index_auth_data is appended as a whole child node rather than
							// flattened into string values.
							if (data.getChildNode("index_auth_data") != null) {
								resultNode.appendChild(data.getChildNode("index_auth_data"));
							}
                            XulLog.i(TAG, "jdoe -- auth data from server: resultNode --> " + resultNode);
							notifyResult(resultNode);
						}
					}
				});
	}

	/**
	 * Checks authorization for a media item without requesting a play URL, using the auth-play
	 * action and a category id built from an empty string.
	 */
	private void mediaDetailAuth(final String mediaId, final String name, final String channelNo) {
		XulDataService dataService = XulDataService.obtainDataService();
		dataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_AUTH_PLAY)
				.where(TestProvider.DK_MEDIA_ID).is(mediaId)
				.where(TestProvider.DK_CPMEDIA_ID).is(DataModelUtils.buildCPMediaId(cpId, cpVideoId, cpExpand, cpIndexId, cpMediaId))
                .where(TestProvider.DK_CATEGORY_ID).is(DataModelUtils.buildCategoryId(""))
                .where(TestProvider.DK_RESOLUTION).is(quality)
				.where(TestProvider.DK_BATCH_AUTH_INDEX).is(isBatchAuthIndex)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
						XulLog.d(TAG, "MediaAuth data " + data);
						if (data == null) {
							XulDataNode resultNode = XulDataNode.obtainDataNode("result");
							resultNode.appendChild(RESULT_STATE, "101301508");
							resultNode.appendChild(RESULT_REASON, "鉴权接口返回数据为空");
							notifyResult(resultNode);
						} else {
							// Unlike play auth, the reply's own state, new_state and reason fields
							// are read under the same names as the result keys, with "" as the
							// default.
							String state = data.getChildNodeValue(RESULT_STATE, "");
							String new_state = data.getChildNodeValue(RESULT_NEW_STATE, "");
							String reason = data.getChildNodeValue(RESULT_REASON, "");
							XulDataNode resultNode = XulDataNode.obtainDataNode("result");
							resultNode.appendChild(RESULT_STATE, state);
							resultNode.appendChild(RESULT_NEW_STATE, new_state);
							resultNode.appendChild(RESULT_REASON, reason);
							// playurl is always empty on this path, so callers must not expect a
							// URL from MEDIA_AUTH.
							resultNode.appendChild(RESULT_PLAYURL, "");
                            // The video id is parsed back out of mediaId rather than taken from
                            // the reply.
                            resultNode.appendChild(RESULT_VIDEO_ID, DataModelUtils.parseMediaId(mediaId).videoId);
							resultNode.appendChild(RESULT_NAME, name);
							resultNode.appendChild(RESULT_CHANNEL_NO, channelNo);
							resultNode.appendChild(RESULT_CP_ID, cpId);
							resultNode.appendChild(RESULT_BUY_INFO, data.getChildNodeValue("buy_info", ""));
                            resultNode.appendChild(RESULT_PREVIEW, data.getChildNodeValue("preview", ""));
                            resultNode.appendChild(RESULT_PREVIEW_SECONDS, data.getChildNodeValue("preview_seconds", ""));
                            resultNode.appendChild(RESULT_PREVIEW_INFOS, data.getChildNodeValue("preview_infos", ""));
                            XulDataNode argListNode = data.getChildNode("arg_list");
                            if (argListNode != null) {
                                resultNode.appendChild(RESULT_IS_SUPPORT_COUPON, argListNode.getChildNodeValue("is_support_coupon", ""));
                                resultNode.appendChild(RESULT_COUPON_INFO, argListNode.getChildNodeValue("coupon_info", ""));
                                resultNode.appendChild(RESULT_COUPON_TYPE_IDS, argListNode.getChildNodeValue("coupon_type_ids", ""));
                            }
							if (data.getChildNode("index_auth_data") != null) {
								resultNode.appendChild(data.getChildNode("index_auth_data"));
							}
							notifyResult(resultNode);
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
						XulLog.d(TAG, "MediaAuth error");
						XulDataNode resultNode = XulDataNode.obtainDataNode("result");
						resultNode.appendChild(RESULT_STATE, String.valueOf(errCode));
						resultNode.appendChild(RESULT_REASON, clause.getMessage());
						notifyResult(resultNode);
						super.onError(clause, errCode);
					}
				});
	}


	/**
	 * Authorizes a product for a vod item and returns purchase and preview details from the reply.
	 */
	private void productAuth() {
		XulLog.d(TAG, "productAuth productId:"+productId + " productAuthType:"+productAuthType);

		// Falls back to the stored base_product_id and writes it into the field, so later reads on
		// this instance see the stored value.
		if (TextUtils.isEmpty(productId)) {
			productId = ProviderCacheManager.loadPersistentString("base_product_id");
		}
		XulLog.d(TAG, "productAuth productId:"+productId);


		// This local variable hides the field, which is read through this.videoId. cp_video_id
		// wins whenever it is non-empty.
		String videoId = "";
		//优先cp_video_id，没有则用video_id
		if (!TextUtils.isEmpty(cpVideoId)) {
			videoId = cpVideoId;
		} else if (!TextUtils.isEmpty(this.videoId)) {
			videoId = this.videoId;
		}
		XulLog.d(TAG, "productAuth videoId:"+videoId);
		XulDataService dataService = XulDataService.obtainDataService();
		// The media id here comes from the two-argument buildMediaId with the vod type id, unlike
		// the six-part id in mediaAuth.
		dataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PRODUCT_AUTH)
				.where(TestProvider.DK_PRODUCT_ID).is(productId)
				.where(TestProvider.DK_MEDIA_ID).is(DataModelUtils.buildMediaId(videoId, DataModelUtils.mediaType2Id("vod")))
				.where(TestProvider.DK_PRODUCT_AUTH_TYPE).is(productAuthType)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
						XulLog.d(TAG, "productAuth data " + data);
						if (data == null) {
							XulDataNode resultNode = XulDataNode.obtainDataNode("result");
							resultNode.appendChild(RESULT_STATE, "101301508");
							resultNode.appendChild(RESULT_REASON, "鉴权接口返回数据为空");
							notifyResult(resultNode);
						} else {
							String state = data.getChildNodeValue(RESULT_STATE, "");
							String reason = data.getChildNodeValue(RESULT_REASON, "");
							XulDataNode resultNode = XulDataNode.obtainDataNode("result");
							resultNode.appendChild(RESULT_STATE, state);
							resultNode.appendChild(RESULT_REASON, reason);
							resultNode.appendChild(RESULT_CP_ID, cpId);
							resultNode.appendChild(RESULT_BUY_INFO, data.getChildNodeValue("buy_info", ""));
							resultNode.appendChild(RESULT_PREVIEW, data.getChildNodeValue("preview", ""));
							resultNode.appendChild(RESULT_PREVIEW_SECONDS, data.getChildNodeValue("preview_seconds", ""));
							resultNode.appendChild(RESULT_PREVIEW_INFOS, data.getChildNodeValue("preview_infos", ""));
							// products_info is appended as a whole node when present and is left
							// out otherwise.
							if (data.getChildNode("products_info") != null) {
								resultNode.appendChild(data.getChildNode("products_info"));
							}
							notifyResult(resultNode);
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
						XulLog.d(TAG, "productAuth error");
						XulDataNode resultNode = XulDataNode.obtainDataNode("result");
						resultNode.appendChild(RESULT_STATE, String.valueOf(errCode));
						resultNode.appendChild(RESULT_REASON, clause.getMessage());
						notifyResult(resultNode);
						// As in the other flows, the listener is notified before the base class's
						// onError runs.
						super.onError(clause, errCode);
					}
				});
	}

}
