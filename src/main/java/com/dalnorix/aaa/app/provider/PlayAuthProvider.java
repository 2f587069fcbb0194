/*
 * Answers play-authorization queries by sending HTTP GET requests built from a clause's media, CP
 * media and category identifiers, then turning each parsed reply into a "result" data node.
 * execQueryClause picks one of four builders by the action condition. Each builder returns an
 * XulDataOperation that does its work only when executed. productAuth and authPlay deliver the
 * result or error themselves from a response handler. appyPlay and appyPreviewPlay extend
 * XulHttpDataOperation, splitting the work into createHttpTask and buildResult. In all four, a
 * reply whose state is "9" calls UserInfoProvider.refreshToken and yields no result. The static
 * FUNCTION_ENABLE_*_M3U8 flags decide whether a returned url has ".ts" turned into ".m3u8".
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.helper.preview.LivePreviewContext;
import com.dalnorix.aaa.app.helper.preview.LivePreviewDayMode;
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
import com.dalnorix.xulapp.model.utils.XulHttpDataOperation;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extends TestProvider, from which it takes the DK_* condition keys, the DKV_ACT_* action values
 * and TAG, and to which it hands any action it does not handle.
 */
public class PlayAuthProvider extends TestProvider {
    /**
     * Name under which register publishes this provider with XulDataService; clauses aimed at this
     * target reach execQueryClause.
     */
    public static final String TARGET_NAME = DP_MEDIA_PLAY_AUTH;

    /**
     * Registers a single new instance under TARGET_NAME, passing the second argument 1 as given.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new PlayAuthProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions action = clauseInfo.getCondition(DK_ACTION);
        if (action == null) {
            throw new XulDataException("action is required");
        }
        if (action.test(DKV_ACT_AUTH_PLAY)) {
            return authPlay(ctx, clauseInfo);
        }
        if (action.test(DKV_ACT_APPLY_PLAY)) {
            return appyPlay(ctx, clauseInfo);
        }
        if (action.test(DKV_ACT_APPLY_PREVIEW_PLAY)) {
            return appyPreviewPlay(ctx, clauseInfo);
        }
        if (action.test(DKV_ACT_PRODUCT_AUTH)) {
            return productAuth(ctx, clauseInfo);
        }
        return super.execQueryClause(ctx, clauseInfo);
    }

    /**
     * All three conditions are read when the operation is built. The media id is parsed only
     * inside exec, so parsing happens each time the operation runs.
     */
    private XulDataOperation productAuth(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String productId = clauseInfo.getConditionValue(DK_PRODUCT_ID);
        final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        final String productAuthType = clauseInfo.getConditionValue(DK_PRODUCT_AUTH_TYPE);

        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // Only the videoId of the parsed media id is sent, as nns_video_id. The clause is
                // fetched here so the handler can set an error on it or deliver a result for it.
                DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
                final XulDataService.Clause clause = clauseInfo.getClause();

                // exec returns true right after passing the handler to get. The caller receives
                // its answer only through ctx.deliverResult or ctx.deliverError inside onResult,
                // and every path there returns 0.
                XulHttpStack.newTask("n51_a_6")
                        .addQuery("nns_product_id", productId)
                        .addQuery("nns_video_id", mediaIdInfo.videoId)
                        .addQuery("nns_type", productAuthType)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // Only an HTTP 200 with a body is parsed. Any other status, a null
                                // body, or an exception while reading the reply falls through to
                                // the shared error delivery at the end of the handler.
                                if (response.code == 200 && response.data != null) {
                                    try {
                                        XulDataNode info = XulDataNode.obtainDataNode("result");
                                        XulDataNode result = XulDataNode.build(response.data);

                                        // state, new_state and reason are attributes of the
                                        // reply's root node. They are copied into info as child
                                        // nodes with the same names.
                                        String state = result.getAttributeValue("state");
                                        String new_state = result.getAttributeValue("new_state");
                                        String reason = result.getAttributeValue("reason");

                                        // state 9: the token is invalid, refresh it
                                        if ("9".equals(state)) {
                                            // The token refresh starts, and this clause is
                                            // reported to the callback as an error.
                                            UserInfoProvider.refreshToken();
                                            clause.setError(-1, "");
                                            ctx.deliverError(callback, clause);
                                            return 0;
                                        }

                                        info.appendChild("state", state);
                                        info.appendChild("new_state", new_state);
                                        info.appendChild("reason", reason);
                                        // buy_info is filled with the productId from the request,
                                        // not with any value from the reply.
                                        info.appendChild("buy_info", productId);
                                        XulDataNode previewInfos = result.getChildNode("preview_infos");
                                        if (previewInfos != null) {
                                            // preview is the string "true" only when
                                            // is_support_preview is exactly "1". Any other value,
                                            // including a missing one, gives "false".
                                            info.appendChild("preview", "1".equals(previewInfos.getChildNodeValue("is_support_preview")) ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                                            // A preview_time below 1 is replaced by the persisted
                                            // "free_play_time_second" value. For example, "120" is
                                            // kept as 120, while "0" with a stored "300" gives
                                            // preview_seconds "300".
                                            long previewTime = XulUtils.tryParseLong(previewInfos.getChildNodeValue("preview_time"));
                                            if (previewTime < 1) {
                                                previewTime = XulUtils.tryParseLong(ProviderCacheManager.loadPersistentString("free_play_time_second"));
                                            }
                                            info.appendChild("preview_seconds", String.valueOf(previewTime));
                                            info.appendChild("preview_infos", previewInfos.getChildNodeValue("preview_infos"));
                                        }
                                        // product and arg_list are appended to info only when the
                                        // reply has them. Their absence leaves no placeholder.
                                        XulDataNode product = result.getChildNode("product");
                                        if (product != null) {
                                            info.appendChild(product.makeClone());
                                        }
                                        XulDataNode arg_list = result.getChildNode("arg_list");
                                        if (arg_list != null) {
                                            info.appendChild(arg_list.makeClone());
                                        }
                                        // products_info is appended before the check below, so the
                                        // result always has this node, empty when the reply has no
                                        // product_preview_infos.
                                        XulDataNode productList = info.appendChild("products_info");
                                        XulDataNode productPreviewInfos = result.getChildNode("product_preview_infos");
                                        if (productPreviewInfos != null) {

                                            // Each child of product_preview_infos becomes one
                                            // "product" item. It carries product_id renamed to id,
                                            // plus the same preview, preview_seconds and
                                            // preview_infos values as the top level, with the same
                                            // fallback for a preview_time below 1.
                                            for (XulDataNode productPreviewInfo = productPreviewInfos.getFirstChild(); productPreviewInfo != null; productPreviewInfo = productPreviewInfo.getNext()) {
                                                XulDataNode item = productList.appendChild("product");
                                                item.appendChild("id", productPreviewInfo.getChildNodeValue("product_id"));
                                                item.appendChild("preview", "1".equals(productPreviewInfo.getChildNodeValue("is_support_preview")) ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                                                long previewTime = XulUtils.tryParseLong(productPreviewInfo.getChildNodeValue("preview_time"));
                                                if (previewTime < 1) {
                                                    previewTime = XulUtils.tryParseLong(ProviderCacheManager.loadPersistentString("free_play_time_second"));
                                                }
                                                item.appendChild("preview_seconds", String.valueOf(previewTime));
                                                item.appendChild("preview_infos", productPreviewInfo.getChildNodeValue("preview_infos"));
                                            }
                                        }

                                        // Reaching this line means the reply parsed without an
                                        // exception and the state was not "9". The filled info
                                        // node is delivered as the clause's result.
                                        ctx.deliverResult(callback, clause, info);
                                        return 0;
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                    }
                                }
                                // Shared error path: a non-200 reply, an empty body and a parse
                                // exception all end here with code -1 and an empty message.
                                clause.setError(-1, "");
                                ctx.deliverError(callback, clause);
                                return 0;
                            }
                        });
                return true;
            }
        };
    }

    /**
     * Unlike productAuth, this needs a non-empty media id and returns null without building an
     * operation when it is missing. The CP media and category ids may be empty.
     */
    private XulDataOperation authPlay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        final String cpMediaId = clauseInfo.getConditionValue(DK_CPMEDIA_ID);
        final String categoryId = clauseInfo.getConditionValue(DK_CATEGORY_ID);
        final String resolution = clauseInfo.getConditionValue(DK_RESOLUTION);
        final String batchAuthIndex = clauseInfo.getConditionValue(DK_BATCH_AUTH_INDEX);
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }

        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // All three identifiers are parsed inside exec. Their fields feed the common query
                // parameters below whatever the video type.
                DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
                DataModelUtils.CPMediaId cpMediaIdInfo = DataModelUtils.parseCPMediaId(cpMediaId);
                DataModelUtils.CategoryId categoryIdInfo = DataModelUtils.parseCategoryId(categoryId);
                final XulDataService.Clause clause = clauseInfo.getClause();

                // Builds the n51_a_7 request with the parameters shared by every video type. The
                // branches below add the parameters that depend on mediaIdInfo.videoType.
                XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n51_a_7")
                        .addQuery("nns_video_id", mediaIdInfo.videoId)
                        .addQuery("nns_video_type", mediaIdInfo.videoTypeId())
                        .addQuery("nns_media_assets_id", categoryIdInfo.assetId)
                        .addQuery("nns_category_id", categoryIdInfo.categoryId)
                        .addQuery("nns_cp_id", cpMediaIdInfo.cpId)
                        .addQuery("nns_cp_video_id", cpMediaIdInfo.cpVideoId)
                        .addQuery("nns_cp_expand", cpMediaIdInfo.cpExpand)
                        .addQuery("nns_cp_index_id", cpMediaIdInfo.cpIndexId)
                        .addQuery("nns_cp_media_id", cpMediaIdInfo.cpMediaId)
                        .addQuery("nns_is_batch_auth_index", batchAuthIndex)
                        .addQuery("nns_tag", "26");

                // For vod, nns_video_index is sent as an empty string, not the sub index, and the
                // requested resolution is added.
                if ("vod".equals(mediaIdInfo.videoType)) {
                    task.addQuery("nns_video_index", "");
                    addResolution(task, resolution);
                } else if ("live".equals(mediaIdInfo.videoType)) {
                    String liveOffsetTime = clauseInfo.getConditionValue(TestProvider.DK_LIVE_OFFSET);
                    if (!TextUtils.isEmpty(liveOffsetTime)) {
                        // The offset is in seconds and is multiplied by 1000 for Date. An
                        // unparsable offset becomes -1, one second before the epoch. The yyyyMMdd
                        // part goes into nns_day and the HHmmss part into nns_begin, so a start at
                        // 08:30:15 gives nns_begin "083015".
                        long beginTime = XulUtils.tryParseLong(liveOffsetTime, -1);
                        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");
                        // Both formatters use XulTime's time zone rather than the device default,
                        // so nns_day and nns_begin describe the same instant in one zone.
                        dayFmt.setTimeZone(XulTime.getTimeZone());
                        timeFmt.setTimeZone(XulTime.getTimeZone());
                        Date date = new Date(beginTime * 1000);
                        task.addQuery("nns_day", dayFmt.format(date))
                                .addQuery("nns_begin", timeFmt.format(date));

                        addResolution(task, resolution);
                    }
                } else if ("playback".equals(mediaIdInfo.videoType)) {
                    try {
                        // For playback, subIndex holds "begin,end" in seconds. nns_time_len is
                        // their difference: "1000,4600" gives nns_time_len "3600". If subIndex is
                        // null or has no comma, the exception comes before any addQuery, so none
                        // of the three parameters is added and the request is still sent.
                        String[] temp = mediaIdInfo.subIndex.split(",");
                        long beginTime = XulUtils.tryParseLong(temp[0], -1);
                        long endTime = XulUtils.tryParseLong(temp[1], -1);
                        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");
                        dayFmt.setTimeZone(XulTime.getTimeZone());
                        timeFmt.setTimeZone(XulTime.getTimeZone());
                        Date date = new Date(beginTime * 1000);
                        task.addQuery("nns_day", dayFmt.format(date))
                                .addQuery("nns_begin", timeFmt.format(date))
                                .addQuery("nns_time_len", String.valueOf(endTime - beginTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This handler follows the same success and error rules as the one in productAuth.
                // It differs in which reply nodes it copies into info.
                task.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        if (response.code == 200 && response.data != null) {
                            try {
                                XulDataNode info = XulDataNode.obtainDataNode("result");
                                XulDataNode result = XulDataNode.build(response.data);

                                String state = result.getAttributeValue("state");
                                String new_state = result.getAttributeValue("new_state");
                                String reason = result.getAttributeValue("reason");

                                if ("9".equals(state)) {
                                    // As in productAuth, the refresh starts and the clause is
                                    // reported to the callback as an error.
                                    UserInfoProvider.refreshToken();
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                    return 0;
                                }

                                info.appendChild("state", state);
                                info.appendChild("new_state", new_state);
                                info.appendChild("reason", reason);
                                // Here buy_info comes from the reply's buy_information child,
                                // unlike productAuth, which echoes the requested product id.
                                String buyInfo = result.getChildNodeValue("buy_information");
                                info.appendChild("buy_info", buyInfo);
                                XulDataNode productList = result.getChildNode("product_list");
                                if (productList != null) {
                                    info.appendChild(productList.makeClone());
                                }

                                // The preview values derived from arg_list are appended before the
                                // arg_list node itself. Both steps are skipped when the reply has
                                // no arg_list.
                                XulDataNode arg_list = result.getChildNode("arg_list");
                                if (arg_list != null) {
                                    info.appendChild("preview", "1".equals(arg_list.getChildNodeValue("is_support_preview")) ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                                    long previewTime = XulUtils.tryParseLong(arg_list.getChildNodeValue("preview_time"));
                                    if (previewTime < 1) {
                                        previewTime = XulUtils.tryParseLong(ProviderCacheManager.loadPersistentString("free_play_time_second"));
                                    }
                                    info.appendChild("preview_seconds", String.valueOf(previewTime));
                                    info.appendChild("preview_infos", arg_list.getChildNodeValue("preview_infos"));
                                }
                                if (arg_list != null) {
                                    info.appendChild(arg_list.makeClone());
                                }

                                // Adds index_auth_data to info when the reply carries per-index
                                // data. The return value is not needed because info is changed in
                                // place.
                                createIndexAuthData(info, result);

                                ctx.deliverResult(callback, clause, info);
                                return 0;
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                            }
                        }
                        clause.setError(-1, "");
                        ctx.deliverError(callback, clause);
                        return 0;
                    }
                });
                return true;
            }
        };
    }

    /**
     * Changes result in place and returns the same node, which lets callers ignore the return
     * value. Nothing is added when either node is null, or when index_check_auth_data is missing
     * or has no children. Otherwise one index_auth_data node is added, with one "index" child per
     * source entry, and the nns_index_id, nns_original_id and nns_order_status values are renamed
     * to index_id, original_id and order_status.
     */
    private XulDataNode createIndexAuthData(XulDataNode result, XulDataNode serverResult) {
        if (result == null || serverResult == null) {
            return result;
        }
        XulDataNode index_check_auth_data = serverResult.getChildNode("index_check_auth_data");
        if (index_check_auth_data == null || !index_check_auth_data.hasChild()) {
            return result;
        }
        XulDataNode index_list = result.appendChild("index_auth_data");
        for (XulDataNode index_info = index_check_auth_data.getFirstChild(); index_info != null; index_info = index_info.getNext()) {
            XulDataNode index = index_list.appendChild("index");
            index.appendChild("index_id", index_info.getChildNodeValue("nns_index_id"));
            index.appendChild("original_id", index_info.getChildNodeValue("nns_original_id"));
            index.appendChild("order_status", index_info.getChildNodeValue("nns_order_status"));
        }
        return result;
    }

    /**
     * Public static and mutable, so one setting applies to every instance. buildResult in appyPlay
     * and appyPreviewPlay reads the flags while parsing: VOD for vod, TSTV for live with an
     * offset, LIVE for live without one, and PLAYBACK for playback. All default to false, which
     * keeps the url unchanged.
     */
    public static boolean FUNCTION_ENABLE_LIVE_M3U8 = false;
    public static boolean FUNCTION_ENABLE_TSTV_M3U8 = false;
    public static boolean FUNCTION_ENABLE_PLAYBACK_M3U8 = false;
    public static boolean FUNCTION_ENABLE_VOD_M3U8 = false;

    /**
     * The media and CP media ids are parsed once, when the operation is built, and both inner
     * methods share them. createHttpTask rejects a null mediaIdInfo before any request is made.
     */
    private XulDataOperation appyPlay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        final String cpMediaId = clauseInfo.getConditionValue(DK_CPMEDIA_ID);
        final String resolution = clauseInfo.getConditionValue(DK_RESOLUTION);
        final DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
        final DataModelUtils.CPMediaId cpMediaIdInfo = DataModelUtils.parseCPMediaId(cpMediaId);
        final String batchAuthIndex = clauseInfo.getConditionValue(DK_BATCH_AUTH_INDEX);
        // The anonymous subclass supplies the request through createHttpTask and the parsing of
        // the reply body through buildResult.
        return new XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                // mediaInfo stays null, and null is returned, when the body does not parse or the
                // state is "9". Once the code, new_state and info children are appended it points
                // at info, so later failures still return those children.
                XulDataNode mediaInfo = null;
                try {
                    XulDataNode info = XulDataNode.obtainDataNode("result");
                    XulDataNode result = XulDataNode.build(data);

                    String state = result.getAttributeValue("state");
                    String new_state = result.getAttributeValue("new_state");
                    String reason = result.getAttributeValue("reason");

                    // Returning null here gives no result node for this reply, while the token
                    // refresh starts.
                    if ("9".equals(state)) {
                        UserInfoProvider.refreshToken();
                        return null;
                    }

                    // The key names differ from authPlay: state is stored as "code" and reason as
                    // "info". new_state keeps its name.
                    info.appendChild("code", state);
                    info.appendChild("new_state", new_state);
                    info.appendChild("info", reason);
                    // the result is delivered even if the media details below are incomplete
                    mediaInfo = info;

                    // Any missing node in the chain below throws inside this inner try. Processing
                    // stops there and info keeps only what was already appended. For example, a
                    // reply without a media node keeps code, new_state, info, indexId and
                    // indexNum, but has no url.
                    try {
                        // The index and media nodes are found by path from the root: video, then
                        // index, then media.
                        XulDataNode index = result.getChildNode("video", "index");
                        info.appendChild("indexId", index.getAttributeValue("id"));
                        info.appendChild("indexNum", index.getAttributeValue("index_num"));
                        XulDataNode media = result.getChildNode("video", "index", "media");
                        String url = media.getAttributeValue("url");
                        // Whether ".ts" is turned into ".m3u8" depends on the parsed video type
                        // and, for live, on whether a live offset was requested. An unknown type
                        // leaves the url unchanged.
                        if ("vod".equals(mediaIdInfo.videoType)) {
                            if (FUNCTION_ENABLE_VOD_M3U8) {
                                url = replaceTs2M3u8(url);
                            }
                        } else if ("live".equals(mediaIdInfo.videoType)) {
                            String liveOffsetTime = clauseInfo.getConditionValue(TestProvider.DK_LIVE_OFFSET);
                            if (!TextUtils.isEmpty(liveOffsetTime)) {
                                if (FUNCTION_ENABLE_TSTV_M3U8) {
                                    url = replaceTs2M3u8(url);
                                }
                            } else {
                                if (FUNCTION_ENABLE_LIVE_M3U8) {
                                    url = replaceTs2M3u8(url);
                                }
                            }
                        } else if ("playback".equals(mediaIdInfo.videoType)) {
                            if (FUNCTION_ENABLE_PLAYBACK_M3U8) {
                                url = replaceTs2M3u8(url);
                            }
                        }
                        // episodeId repeats the index id already stored as indexId, so both keys
                        // are present for readers of the result.
                        info.appendChild("episodeId", index.getAttributeValue("id"));
                        info.appendChild("mediaId", media.getAttributeValue("id"));
                        String quality = media.getAttributeValue("quality");
                        info.appendChild("mediaQuality", quality);
                        info.appendChild("videoId", mediaIdInfo.videoId);
                        info.appendChild("videoType", mediaIdInfo.videoType);
                        XulDataNode arg_list = result.getChildNode("arg_list");
                        // With DRM enabled and arg_list present, both drm_flag and
                        // drm_encrypt_solution are expected under arg_list. A missing one throws
                        // into the inner catch before url and the later fields are appended.
                        if (AppFunction.FUNCTION_ENABLE_DRM && arg_list != null) {
                            XulDataNode drmFlag = arg_list.getChildNode("drm_flag");
                            XulDataNode drmEncryptSolution = arg_list.getChildNode("drm_encrypt_solution");
                            info.appendChild("drmFlag", drmFlag.getValue());
                            info.appendChild("drmEncryptSolution", drmEncryptSolution.getValue());
                        }

                        // The same preview derivation as in authPlay, including the fallback to
                        // the persisted free_play_time_second when preview_time is below 1.
                        if (arg_list != null) {
                            info.appendChild("preview", "1".equals(arg_list.getChildNodeValue("is_support_preview")) ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                            long previewTime = XulUtils.tryParseLong(arg_list.getChildNodeValue("preview_time"));
                            if (previewTime < 1) {
                                previewTime = XulUtils.tryParseLong(ProviderCacheManager.loadPersistentString("free_play_time_second"));
                            }
                            info.appendChild("preview_seconds", String.valueOf(previewTime));
                            info.appendChild("preview_infos", arg_list.getChildNodeValue("preview_infos"));
                        }
                        if (arg_list != null) {
                            info.appendChild(arg_list.makeClone());
                        }
                        // url is appended after the arg_list steps, so any exception in those
                        // steps leaves the result without a url.
                        info.appendChild("url", url);

                        // cp_id is a root video attribute and is appended only when the video node
                        // exists.
                        XulDataNode videoNode = result.getChildNode("video");
                        if (videoNode != null) {
                            info.appendChild("cp_id", videoNode.getAttributeValue("cp_id"));
                            XulLog.d(TAG, "cp_id--->" + info.getChildNodeValue("cp_id"));
                        }

                        String buyInfo = result.getChildNodeValue("buy_information");
                        info.appendChild("buy_info", buyInfo);

                        XulDataNode productList = result.getChildNode("product_list");
                        if (productList != null) {
                            info.appendChild(productList.makeClone());
                        }

                        // Per-index data goes into the same info node, as in authPlay.
                        createIndexAuthData(info, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    XulLog.e(TAG, e);
                }
                return mediaInfo;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                final XulDataService.Clause clause = clauseInfo.getClause();

                if (mediaIdInfo == null) {
                    clause.setError(-1, "");
                    return null;
                }
                // Builds the n51_a_8 request. Service type and IPQAM area code default to an empty
                // string when the condition is absent, so both parameters are always sent.
                XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n51_a_8")
                        .addQuery("nns_video_id", mediaIdInfo.videoId)
                        .addQuery("nns_video_type", mediaIdInfo.videoTypeId())
                        .addQuery("nns_service_type", clauseInfo.getConditionValue(DK_SERVICE_TYPE, ""))
                        .addQuery("nns_ipqam_area_code", clauseInfo.getConditionValue(DK_IPQAM_AREA_CODE, ""))
                        .addQuery("nns_cp_id", cpMediaIdInfo.cpId)
                        .addQuery("nns_cp_video_id", cpMediaIdInfo.cpVideoId)
                        .addQuery("nns_cp_expand", cpMediaIdInfo.cpExpand)
                        .addQuery("nns_cp_index_id", cpMediaIdInfo.cpIndexId)
                        .addQuery("nns_cp_media_id", cpMediaIdInfo.cpMediaId)
                        .addQuery("nns_is_batch_auth_index", batchAuthIndex)
                        .addQuery("nns_tag", "26");

                // Unlike authPlay, vod sends the parsed subIndex as nns_video_index.
                if ("vod".equals(mediaIdInfo.videoType)) {
                    task.addQuery("nns_video_index", mediaIdInfo.subIndex);
                    addResolution(task, resolution);
                } else if ("live".equals(mediaIdInfo.videoType)) {
                    String liveOffsetTime = clauseInfo.getConditionValue(TestProvider.DK_LIVE_OFFSET);
                    if (!TextUtils.isEmpty(liveOffsetTime)) {
                        long beginTime = XulUtils.tryParseLong(liveOffsetTime, -1);
                        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");
                        dayFmt.setTimeZone(XulTime.getTimeZone());
                        timeFmt.setTimeZone(XulTime.getTimeZone());
                        Date date = new Date(beginTime * 1000);
                        task.addQuery("nns_day", dayFmt.format(date))
                                .addQuery("nns_begin", timeFmt.format(date));
                    }

                    addResolution(task, resolution);
                } else if ("playback".equals(mediaIdInfo.videoType)) {
                    // Same "begin,end" handling as authPlay. A malformed subIndex skips all three
                    // time parameters and still returns the task.
                    try {
                        String[] temp = mediaIdInfo.subIndex.split(",");
                        long beginTime = XulUtils.tryParseLong(temp[0], -1);
                        long endTime = XulUtils.tryParseLong(temp[1], -1);
                        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");
                        dayFmt.setTimeZone(XulTime.getTimeZone());
                        timeFmt.setTimeZone(XulTime.getTimeZone());
                        Date date = new Date(beginTime * 1000);
                        task.addQuery("nns_day", dayFmt.format(date))
                                .addQuery("nns_begin", timeFmt.format(date))
                                .addQuery("nns_time_len", String.valueOf(endTime - beginTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // nns_filter_media_ids is sent only when the condition is non-empty. It is added
                // after the type branches, so it applies to every video type.
                String filterMediaIds = clauseInfo.getConditionValue(DK_FILTER_MEDIA_IDS);
                if (!TextUtils.isEmpty(filterMediaIds)) {
                    task.addQuery("nns_filter_media_ids", filterMediaIds);
                }
                return task;
            }
        };
    }

    /**
     * Either a media id or a CP media id is enough. Only when both are empty does it return null
     * without building an operation.
     */
    private XulDataOperation appyPreviewPlay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        final String cpMediaId = clauseInfo.getConditionValue(DK_CPMEDIA_ID);
        final String resolution = clauseInfo.getConditionValue(DK_RESOLUTION);
        final String batchAuthIndex = clauseInfo.getConditionValue(DK_BATCH_AUTH_INDEX);
        if (TextUtils.isEmpty(mediaId) && TextUtils.isEmpty(cpMediaId)) {
            return null;
        }
        final DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
        final DataModelUtils.CPMediaId cpMediaIdInfo = DataModelUtils.parseCPMediaId(cpMediaId);
        return new com.dalnorix.xulapp.model.utils.XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                // An exception while parsing the body, or a state of "9", returns null. Any
                // failure after the body is parsed still returns info.
                try {
                    XulDataNode info = XulDataNode.obtainDataNode("result");
                    XulDataNode result = XulDataNode.build(data);

                    String state = result.getAttributeValue("state");
                    String new_state = result.getAttributeValue("new_state");
                    String reason = result.getAttributeValue("reason");

                    if ("9".equals(state)) {
                        UserInfoProvider.refreshToken();
                        return null;
                    }

                    try {
                        // code, new_state and info are appended only after the url handling. If
                        // the media or index node is missing, the catch below appends them.
                        XulDataNode media = result.getChildNode("video", "index", "media");

                        // Both the index and the media nodes are used directly. The media lookup
                        // happens first but is used only after the index attributes are appended,
                        // so a missing index throws before any url handling.
                        XulDataNode index = result.getChildNode("video", "index");
                        info.appendChild("indexId", index.getAttributeValue("id"));
                        info.appendChild("indexNum", index.getAttributeValue("index_num"));

                        String url = media.getAttributeValue("url");

                        if ("vod".equals(mediaIdInfo.videoType)) {
                            if (FUNCTION_ENABLE_VOD_M3U8) {
                                url = replaceTs2M3u8(url);
                            }
                        } else if ("live".equals(mediaIdInfo.videoType)) {
                            String liveOffsetTime = clauseInfo.getConditionValue(TestProvider.DK_LIVE_OFFSET);
                            if (!TextUtils.isEmpty(liveOffsetTime)) {
                                if (FUNCTION_ENABLE_TSTV_M3U8) {
                                    url = replaceTs2M3u8(url);
                                }
                            } else {
                                if (FUNCTION_ENABLE_LIVE_M3U8) {
                                    url = replaceTs2M3u8(url);
                                }
                            }

                            // a channel that was already previewed is reported as not playable
                            LivePreviewContext context = LivePreviewContext.getInstance();
                            // If no preview mode is set yet, a day mode is installed before the
                            // channel is checked.
                            if (context.getMode() == null) {
                                context.setMode(new LivePreviewDayMode());
                            }
                            // Only a state of "0" is looked at. If this media id was already
                            // previewed, state and new_state are rewritten to "1". Otherwise the
                            // id is recorded, so a second "0" reply for the same id comes back as
                            // "1".
                            if ("0".equals(state)) {
                                if (context.isPreviewedChannel(mediaId)) {
                                    state = "1";
                                    new_state = "1";
                                } else {
                                    context.addPreviewChannel(mediaId);
                                }
                            }

                        } else if ("playback".equals(mediaIdInfo.videoType)) {
                            if (FUNCTION_ENABLE_PLAYBACK_M3U8) {
                                url = replaceTs2M3u8(url);
                            }
                        }

                        // Appended only here, after the live branch, so any rewritten state and
                        // new_state reach the result.
                        info.appendChild("code", state);
                        info.appendChild("new_state", new_state);
                        info.appendChild("info", reason);
                        info.appendChild("mediaId", media.getAttributeValue("id"));
                        String quality = media.getAttributeValue("quality");
                        info.appendChild("mediaQuality", quality);
                        info.appendChild("videoId", mediaIdInfo.videoId);
                        info.appendChild("videoType", mediaIdInfo.videoType);
                        XulDataNode arg_list = result.getChildNode("arg_list");
                        // Same DRM precondition as appyPlay: both nodes must be present under
                        // arg_list when DRM is enabled.
                        if (AppFunction.FUNCTION_ENABLE_DRM && arg_list != null) {
                            XulDataNode drmFlag = arg_list.getChildNode("drm_flag");
                            XulDataNode drmEncryptSolution = arg_list.getChildNode("drm_encrypt_solution");
                            info.appendChild("drmFlag", drmFlag.getValue());
                            info.appendChild("drmEncryptSolution", drmEncryptSolution.getValue());
                        }

                        // Same preview derivation and persisted-value fallback as the other
                        // operations.
                        if (arg_list != null) {
                            info.appendChild("preview", "1".equals(arg_list.getChildNodeValue("is_support_preview")) ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                            long previewTime = XulUtils.tryParseLong(arg_list.getChildNodeValue("preview_time"));
                            if (previewTime < 1) {
                                previewTime = XulUtils.tryParseLong(ProviderCacheManager.loadPersistentString("free_play_time_second"));
                            }
                            info.appendChild("preview_seconds", String.valueOf(previewTime));
                            info.appendChild("preview_infos", arg_list.getChildNodeValue("preview_infos"));
                        }
                        if (arg_list != null) {
                            info.appendChild(arg_list.makeClone());
                        }
                        // url goes in after code, so a later exception still leaves code present,
                        // and the catch below skips appending it again.
                        info.appendChild("url", url);

                        XulDataNode videoNode = result.getChildNode("video");
                        if (videoNode != null) {
                            info.appendChild("cp_id", videoNode.getAttributeValue("cp_id"));
                            XulLog.d(TAG, "cp_id--->" + info.getChildNodeValue("cp_id"));
                        }

                        String buyInfo = result.getChildNodeValue("buy_information");
                        info.appendChild("buy_info", buyInfo);

                        XulDataNode productList = result.getChildNode("product_list");
                        if (productList != null) {
                            info.appendChild(productList.makeClone());
                        }

                        createIndexAuthData(info, result);

                        // The full result, returned only when no step of the inner block threw.
                        return info;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // As in appyPlay, a reply without media details still gives its code.
                        if (info.getChildNode("code") == null) {
                            info.appendChild("code", state);
                            info.appendChild("new_state", new_state);
                            info.appendChild("info", reason);
                        }
                    }
                    // A partial result is still returned when media details fail to parse,
                    // possibly without url.
                    return info;
                } catch (Exception e) {
                    // Reached only when the body does not parse or the first attribute reads
                    // throw. In that case no partial result exists and null is returned.
                    XulLog.e(TAG, e);
                }
                return null;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                // Same null guard as appyPlay. Since either id may be empty here, mediaIdInfo can
                // be non-null but not valid, and the branch below handles that case.
                XulDataService.Clause clause = clauseInfo.getClause();
                if (mediaIdInfo == null) {
                    clause.setError(-1, "");
                    return null;
                }
                // The persisted free preview length in seconds is sent as nns_preview_time. If it
                // is missing or unparsable, the request carries whatever tryParseLong returns for
                // that case.
                long freeInterval = XulUtils.tryParseLong(ProviderCacheManager.loadPersistentString("free_play_time_second"));

                String videoKind = "";
                String videoId = "";
                String videoTypeId = "";
                String cpId = "";
                // A valid media id wins and sends kind "0" with its video id and type id.
                // Otherwise a valid CP media id sends kind "1" with its CP video id and cpId. If
                // neither is valid, the kind, id, type and cpId parameters are all empty strings.
                if (mediaIdInfo.isValid()) {
                    videoKind = "0";
                    videoId = mediaIdInfo.videoId;
                    videoTypeId = mediaIdInfo.videoTypeId();
                } else if (cpMediaIdInfo.isValid()) {
                    videoKind = "1";
                    videoId = cpMediaIdInfo.cpVideoId;
                    cpId = cpMediaIdInfo.cpId;
                }
                // Builds the n51_a_9 request with nns_preview fixed at "1", next to the same
                // service type, area code and batch index parameters as appyPlay.
                XulHttpStack.XulHttpTask proto = XulHttpStack.newTask("n51_a_9")
                        .addQuery("nns_video_id", videoId)
                        .addQuery("nns_video_type", videoTypeId)
                        .addQuery("nns_preview", "1")
                        .addQuery("nns_preview_time", "" + freeInterval)
                        .addQuery("nns_service_type", clauseInfo.getConditionValue(DK_SERVICE_TYPE, ""))
                        .addQuery("nns_ipqam_area_code", clauseInfo.getConditionValue(DK_IPQAM_AREA_CODE, ""))
                        .addQuery("nns_is_batch_auth_index", batchAuthIndex)
                        .addQuery("nns_video_kind", videoKind)
                        .addQuery("nns_cp_id", cpId)
                        .addQuery("nns_tag", "26");
                // The type branches always follow mediaIdInfo.videoType, even when the request was
                // keyed by the CP media id, and they match appyPlay's rules for index, offset,
                // resolution and playback range.
                if ("vod".equals(mediaIdInfo.videoType)) {
                    proto.addQuery("nns_video_index", mediaIdInfo.subIndex);
                    addResolution(proto, resolution);
                } else if ("live".equals(mediaIdInfo.videoType)) {
                    String liveOffsetTime = clauseInfo.getConditionValue(TestProvider.DK_LIVE_OFFSET);
                    if (!TextUtils.isEmpty(liveOffsetTime)) {
                        long beginTime = XulUtils.tryParseLong(liveOffsetTime, -1);
                        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");
                        dayFmt.setTimeZone(XulTime.getTimeZone());
                        timeFmt.setTimeZone(XulTime.getTimeZone());
                        Date date = new Date(beginTime * 1000);
                        proto.addQuery("nns_day", dayFmt.format(date))
                                .addQuery("nns_begin", timeFmt.format(date));
                    }

                    addResolution(proto, resolution);
                } else if ("playback".equals(mediaIdInfo.videoType)) {
                    try {
                        String[] temp = mediaIdInfo.subIndex.split(",");
                        long beginTime = XulUtils.tryParseLong(temp[0], -1);
                        long endTime = XulUtils.tryParseLong(temp[1], -1);
                        SimpleDateFormat dayFmt = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");
                        dayFmt.setTimeZone(XulTime.getTimeZone());
                        timeFmt.setTimeZone(XulTime.getTimeZone());
                        Date date = new Date(beginTime * 1000);
                        proto.addQuery("nns_day", dayFmt.format(date))
                                .addQuery("nns_begin", timeFmt.format(date))
                                .addQuery("nns_time_len", String.valueOf(endTime - beginTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return proto;
            }
        };

    }

    /**
     * An "auto" value, in any letter case, asks for nns_is_allow_ncl "1" and sends no nns_quality.
     * Any other non-empty value is passed through as nns_quality, so "hd" gives nns_quality=hd. A
     * null or empty value adds nothing.
     */
    private void addResolution(XulHttpStack.XulHttpTask task, String resolution) {
        if ("auto".equalsIgnoreCase(resolution)) {
            task.addQuery("nns_is_allow_ncl", "1");
        } else if (!TextUtils.isEmpty(resolution)) {
            task.addQuery("nns_quality", resolution);
        }
    }

    /**
     * Replaces every occurrence of ".ts" in the url, not only a trailing one: "a.tsx/b.ts" becomes
     * "a.m3u8x/b.m3u8". A null or empty url is returned unchanged.
     */
    private String replaceTs2M3u8(String url) {
        if (!TextUtils.isEmpty(url)) {
            return url.replace(".ts", ".m3u8");
        }
        return url;
    }
}
