/*
 * Serves catalog, channel, label and playbill queries to the XUL data service by turning clause
 * conditions into HTTP tasks and reshaping the replies into XulDataNode trees. execClause and
 * execPullClause read the clause conditions and pick a builder, and several builders return an
 * anonymous XulHttpPullDataCollection whose createHttpTask forms the request and whose buildResult
 * converts the reply. The all-channels path caches a merged channel tree per media asset, records
 * the requesting context and starts a 60-second repeating message. Each tick reaches
 * checkExistPlaybillRequest, which requests playbills in batches for channels whose program ended
 * or is stale and stores the times in a shared map that the live-current-program query reads back.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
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
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * The DK_*, DKV_* and CACHE_* constants, TAG and notifyEvent used below are inherited rather than
 * declared here. register creates one instance, so the fields hold state that is shared across
 * every clause served through that instance and across HTTP callbacks.
 */
public class CatalogsProvider extends TestProvider {

    /**
     * Name under which register publishes this provider; it reuses the inherited DP_CATALOGS
     * value.
     */
    public static final String TARGET_NAME = DP_CATALOGS;

    /**
     * Creates the provider and hands it to XulDataService under TARGET_NAME; the constructor's
     * message-center registration runs as part of this, so the playbill subscriber below is live
     * from then on.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new CatalogsProvider());
    }

    /**
     * Last merged all-channels tree per media asset id. fetchAllLiveChannels writes it after each
     * successful refresh and serves it first on the next query for the same asset; reads and
     * writes both synchronize on the map itself.
     */
    private HashMap<String, XulDataNode> _cachedChannelList = new HashMap<String, XulDataNode>();
    /**
     * Playbill state per channel video id. LinkedHashMap keeps first-insertion order, so
     * convertBill2Node lists channels in the order createPlaybillInfoList first saw them, and a
     * later put for the same id replaces the value without moving it.
     */
    private Map<String, PlaybillInfo> _playbillInfoList = new LinkedHashMap<String, PlaybillInfo>();
    /**
     * Handle of the repeating playbill-check message; null means no timer is running.
     * checkExistPlayBillRequest creates it and checkExistPlaybillRequest cancels and clears it
     * once no tracked context remains.
     */
    private XulMessageCenter.MessageHelper messageHelper;
    /**
     * Contexts that received an all-channels result, each with the tree delivered to it.
     * WeakHashMap drops an entry once its context is collected, checkExistPlaybillRequest removes
     * destroyed ones, and an empty map stops the timer.
     */
    private WeakHashMap<XulDataServiceContext, XulDataInfo> xulServerMap = new WeakHashMap<XulDataServiceContext, XulDataInfo>();
    /**
     * Reusable calendars for fetchUpdateItem: _now holds the current time and _tmpDate one program
     * end time; both are reset on every use inside the loop.
     */
    private Calendar _now = Calendar.getInstance();
    private Calendar _tmpDate = Calendar.getInstance();
    /**
     * Comma-joined id batches whose playbill request has not finished.
     * onRequestPlayBillInfoFinished removes a batch and sends EVENT_UPDATE_PLAYBILL_INFO when the
     * list becomes empty; while it is non-empty no new round starts.
     */
    private List<String> queryIds = new ArrayList<String>();
    /**
     * Most recently sent playbill task, cleared when a reply is handled; while it is set,
     * checkExistPlaybillRequest starts no new round.
     */
    private XulHttpStack.XulHttpTask playbillRequest;

    public CatalogsProvider() {
        XulMessageCenter.getDefault().register(this);
    }

    /**
     * Picks a one-shot operation by testing conditions in a fixed order: a service catalog type,
     * then a category id, then a collect id paired with the CACHE_CP_LIST condition, then the
     * live-current-program filter, and otherwise fetchData. A clause matching several branches
     * takes the first, so a clause carrying both a category id and a collect id goes to
     * getSelectionLabels.
     */
    @Override
    public XulDataOperation execClause(final XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // Only verb 1 is served; any other verb yields null.
        if (clauseInfo.getVerb() != 1) {
            return null;
        }

        String categoryIdStr = clauseInfo.getConditionValue(DK_CATEGORY_ID);
        String playLabel = clauseInfo.getConditionValue(DK_COLLECT_ID);
        String selection_meida_id = clauseInfo.getConditionValue(CACHE_CP_LIST);
        XulClauseInfo.Conditions catType = clauseInfo.getCondition(DK_CAT);
        String filterType = clauseInfo.getConditionValue(DK_FILTER, DKV_FILTER_AUTO);
        // The service branch makes no request: exec delivers whatever object is cached under
        // CACHE_CATALOGS_SERVICE.
        if (catType != null && catType.test(DKV_CAT_SERVICE)) {
            //查询所有的分类信息
            XulDataOperation dataOperation = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    XulDataNode dataNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CATALOGS_SERVICE);
                    ctx.deliverResult(callback, clauseInfo.getClause(), dataNode);
                    return true;
                }
            };

            return dataOperation;
        } else if (categoryIdStr != null) {
            // Only the asset part of the parsed category id reaches getSelectionLabels; the
            // category and type parts are not passed on.
            DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(categoryIdStr);
            XulDataOperation dataOperation = getSelectionLabels(ctx, clauseInfo, categoryId.assetId);
            return dataOperation;

        } else if (playLabel != null && selection_meida_id != null) {
            // The CACHE_CP_LIST condition value is parsed as a category id and its asset part
            // becomes the media asset of the label request, while playLabel supplies the label
            // type id.
            DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(selection_meida_id);
            XulDataOperation dataOperation = getLabelItem(ctx, clauseInfo, playLabel, categoryId.assetId);
            return dataOperation;
        } else {
            // Without category or label conditions the filter decides:
            // DKV_FILTER_LIVE_CURRENT_PROGRAM answers from the playbill map, and anything else,
            // DKV_FILTER_AUTO by default, goes to fetchData, which returns null when neither a cat
            // nor a media id is present.
            if (DKV_FILTER_LIVE_CURRENT_PROGRAM.equals(filterType)) {
                return fetchLiveCurrentProgram(ctx, clauseInfo);
            } else {
                return fetchData(ctx, clauseInfo, catType, filterType);
            }
        }
    }

    /**
     * Pull counterpart of execClause for paged lists. A service catalog type falls through to the
     * final null, a DKV_ACT_SPECIAL_ITEM_LIST condition selects the label-filtered video list, and
     * anything else goes to fetchData.
     */
    @Override
    public XulPullDataCollection execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        if (clauseInfo.getVerb() != 1) {
            return null;
        }

        // The category id read here comes from the condition keyed DKV_FILTER_ALL, and it is
        // parsed only in the label branch.
        String categoryIdStr = clauseInfo.getConditionValue(DKV_FILTER_ALL);
        XulClauseInfo.Conditions catType = clauseInfo.getCondition(DK_CAT);
        String filterType = clauseInfo.getConditionValue(DK_FILTER, DKV_FILTER_AUTO);

        String labelIdList = clauseInfo.getConditionValue(DKV_ACT_SPECIAL_ITEM_LIST);
        if (catType != null && catType.test(DKV_CAT_SERVICE)) {
        } else if (labelIdList != null) {
            DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(categoryIdStr);
            // sort_type falls back to "time" when the condition is missing or empty.
            String sortType = clauseInfo.getConditionValue("sort_type");
            if (TextUtils.isEmpty(sortType)) {
                sortType = "time";
            }
            return getVideoListByLabelIds(ctx, clauseInfo, catType, labelIdList, categoryId.assetId, sortType);
        } else {
            return fetchData(ctx, clauseInfo, catType, filterType);
        }
        return null;
    }

    /**
     * Operation that requests the items of one label type within a media asset, with the category
     * fixed to "1000". The reply becomes a labelsType node carrying labelName and labelId from the
     * root attributes, plus one labelItem (id, name) per child of the root. exec returns true
     * without waiting for the reply; a parse exception delivers an error instead of a result.
     */
    protected XulDataOperation getLabelItem(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String labelsId, final String assetsId) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.newTask("n3_a_g_2").addQuery("nns_label_type_id", labelsId).addQuery("nns_media_assets_id", assetsId).addQuery("nns_category_id", "1000").get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            XulDataNode responseDataNode = XulDataNode.build(response.data);
                            String typeName, typeId, itemName, itemId;
                            XulDataNode labelsType = XulDataNode.obtainDataNode("labelsType");
                            if (responseDataNode != null) {

                                typeName = responseDataNode.getAttributeValue("type_name");
                                typeId = responseDataNode.getAttributeValue("type_id");
                                labelsType.setAttribute("labelName", typeName);
                                labelsType.setAttribute("labelId", typeId);
                            }
                            // Starting the loop from null when the parse gave nothing lets a
                            // missing reply fall through to delivering the empty labelsType node.
                            for (XulDataNode videoLabelType = responseDataNode == null ? null : responseDataNode.getFirstChild(); videoLabelType != null; videoLabelType = videoLabelType.getNext()) {
                                itemName = videoLabelType.getAttributeValue("name");
                                itemId = videoLabelType.getAttributeValue("id");
                                XulDataNode labelItem = labelsType.appendChild("labelItem");
                                labelItem.setAttribute("id", itemId);
                                labelItem.setAttribute("name", itemName);
                            }
                            ctx.deliverResult(callback, clause, labelsType);
                        } catch (Exception e) {
                            e.printStackTrace();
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

    /**
     * Operation that requests the label groups of one media asset and delivers the parsed reply
     * tree as is; a non-200 status or a null body delivers an error.
     */
    protected XulDataOperation getSelectionLabels(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String meadiaAssetId) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.newTask("n3_a_g_1").addQuery("nns_media_assets_id", meadiaAssetId).get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulDataService.Clause clause = clauseInfo.getClause();
                        if (response.code == 200 && response.data != null) {
                            try {
                                XulDataNode mondeNode = XulDataNode.build(response.data);
                                ctx.deliverResult(callback, clause, mondeNode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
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

    /**
     * Paged list of videos carrying the given label ids within one media asset, ordered by
     * sortType. DK_PAGE_SIZE sets the page size; Integer.valueOf throws NumberFormatException for
     * a missing (null) or non-numeric value, which is caught and leaves the default of 16. Unlike
     * fetchVideoItems, the reply is read from attributes of the root and its children, not from
     * child nodes.
     */
    protected XulPullDataCollection getVideoListByLabelIds(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final XulClauseInfo.Conditions catType, final String labelIdList, final String mediaAssetId, final String sortType) {
        int pageSize = 16;
        try {
            pageSize = Integer.valueOf(clauseInfo.getConditionValue(DK_PAGE_SIZE));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        final int finalPageSize = pageSize;
        // The base collection is given the starting index 0 and the resolved page size;
        // createHttpTask then receives the current page index and size for each request.
        XulPullDataCollection dataOperation = new XulHttpPullDataCollection(ctx, clauseInfo, 0, finalPageSize) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode clause_list = XulDataNode.build(data);
                    XulDataNode catalogNodes = XulDataNode.obtainDataNode("list");
                    // A null parse result skips all filling and returns an empty list node.
                    if (clause_list != null) {
                        XulDataNode videoNodes = catalogNodes.appendChild("sub_items");
                        XulDataNode categoryNode = clause_list.getFirstChild();
                        String mediaAssets_id = categoryNode.getAttributeValue("media_assets_id");

                        //填充分类节点信息的数据
                        catalogNodes.appendChild("id", new DataModelUtils.CategoryId("assetsId", "", "").toString());
                        catalogNodes.setAttribute("total", clause_list.getAttributeValue("count_num"));
                        int curPages = XulUtils.tryParseInt(clause_list.getAttributeValue("cur_pages"));
                        int countPages = XulUtils.tryParseInt(clause_list.getAttributeValue("count_pages"));
                        videoNodes.setAttribute("page_size", String.valueOf(finalPageSize));
                        videoNodes.setAttribute("cur_page", clause_list.getAttributeValue("cur_pages"));
                        videoNodes.setAttribute("total_page", clause_list.getAttributeValue("count_pages"));
                        videoNodes.setAttribute("total_rows", clause_list.getAttributeValue("count_num"));

                        // Page counters come from the root attributes cur_pages and count_pages;
                        // when the current page reaches the last, for example page 4 of 4,
                        // finishPullData ends paging.
                        if (curPages >= countPages) {
                            finishPullData();
                        }

                        // Each child of the reply root becomes one item. Its id joins video_id and
                        // video_type through buildMediaId, and new_index and all_index are copied
                        // into an arg_list under video_-prefixed names.
                        for (XulDataNode videoNode = clause_list == null ? null : clause_list.getFirstChild(); videoNode != null; videoNode = videoNode.getNext()) {
                            XulDataNode videoItem = videoNodes.appendChild("item");
                            String online_time = videoNode.getAttributeValue("online_time");
                            String videosId = videoNode.getAttributeValue("video_id");
                            String name = videoNode.getAttributeValue("name");//影片名称
                            String desc = videoNode.getAttributeValue("desc");//影片描述
                            String userScore = videoNode.getAttributeValue("user_score");//影片评分

                            videoItem.appendChild("online_time", online_time);
                            videoItem.appendChild("name", name);
                            videoItem.appendChild("desc", desc);//影片描述
                            XulDataNode tags = videoItem.appendChild("tags");
                            DataModelUtils.addNotEmptyTag(tags, null, "score", userScore);

                            String img_v = videoNode.getAttributeValue("img_v");
                            String img_h = videoNode.getAttributeValue("img_h");
                            String img_s = videoNode.getAttributeValue("img_s");
                            String corner_mark_img = videoNode.getAttributeValue("corner_mark_img");
                            XulDataNode postersNode = videoItem.appendChild("posters");
                            // The main poster is the first non-empty of vertical, horizontal and
                            // small, so a video with only img_h shows it both as main and as
                            // horizontal.
                            String imgMainStr = DataModelUtils.selectFirstNotEmptyString(new String[]{img_v, img_h, img_s});
                            DataModelUtils.imageListAddItem(postersNode, imgMainStr, "main");
                            DataModelUtils.imageListAddItem(postersNode, img_v, "vertical");
                            DataModelUtils.imageListAddItem(postersNode, img_h, "horizontal");
                            DataModelUtils.imageListAddItem(postersNode, img_s, "small");
                            DataModelUtils.imageListAddItem(postersNode, corner_mark_img, "corner-mark");
                            // size is the posters node's child count after the adds.
                            postersNode.setAttribute("size", postersNode.size());

                            String videoType = videoNode.getAttributeValue("video_type");
                            String viewType = videoNode.getAttributeValue("view_type");
                            videoItem.appendChild("video_type", videoType);
                            videoItem.appendChild("view_type", viewType);
                            videoItem.appendChild("id", DataModelUtils.buildMediaId(videosId, videoType));
                            XulDataNode argistNode = XulDataNode.obtainDataNode("arg_list");
                            argistNode.appendChild("video_new_index", videoNode.getAttributeValue("new_index"));
                            argistNode.appendChild("video_all_index", videoNode.getAttributeValue("all_index"));
                            videoItem.appendChild(argistNode);
                        }
                        videoNodes.setAttribute("size", videoNodes.size());
                    }
                    return catalogNodes;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reshaping, including a reply with no first child, surfaces
                    // as a XulPullCollectionException carrying a fixed error code.
                    throw new XulPullCollectionException(XulUtils.tryParseInt("101300609"), "failed to resolve media's category");
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n3_a_d_7")
                        .addQuery("nns_video_label_id", labelIdList)
                        .addQuery("nns_media_assets_id", mediaAssetId)
                        .addQuery("nns_category_id", "1000")
                        .addQuery("nns_page_index", curPageIdx)
                        .addQuery("nns_page_size", curPageSize)
                        .addQuery("nns_include_category", clauseInfo.getConditionValue("nns_include_category", "0"))
                        .addQuery("nns_sort_type", sortType);

                // The CP list is dereferenced directly, so it has to be in the cache under
                // CACHE_CP_LIST before this request is built.
                XulDataNode cpInfoListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_LIST);
                XulDataNode itemNode = cpInfoListDataNode.getFirstChild();
                String cpIdStr = "";
                for (; itemNode != null; itemNode = itemNode.getNext()) {
                    if (itemNode.getNext() != null) {
                        cpIdStr += itemNode.getChildNodeValue("nns_id") + ",";
                    } else {
                        cpIdStr += itemNode.getChildNodeValue("nns_id");
                    }
                }
                httpTask.addQuery("nns_cp_id", cpIdStr);
                return httpTask;
            }
        };
        return dataOperation;
    }

    /**
     * 获取分类数据
     */
    protected XulPullDataCollection fetchData(XulDataServiceContext ctx, XulClauseInfo clauseInfo, XulClauseInfo.Conditions catType, String filterType) {
        XulPullDataCollection pullDataOperation = null;

        // A clause with no cat condition is resolved by media id, and with no media id either the
        // result is null; otherwise the cat condition's value is taken as a category id string.
        if (catType == null) {
            String mediaIdStr = clauseInfo.getConditionValue(DK_MEDIA_ID);
            if (mediaIdStr == null) {
                return null;
            }
            pullDataOperation = fetchDataByMediaId(ctx, clauseInfo, filterType, mediaIdStr);
        } else {
            String catIdStr = catType.getValue();
            pullDataOperation = fetchDataByCategoryId(ctx, clauseInfo, filterType, catIdStr);
        }

        return pullDataOperation;
    }

    /**
     * Answers the current program of each tracked channel straight from _playbillInfoList without
     * any request; when that yields nothing it falls back to the base XulDataOperation.exec.
     */
    private XulDataOperation fetchLiveCurrentProgram(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {

            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulDataNode playBillNode = convertBill2Node();
                if (playBillNode != null && playBillNode.size() > 0) {
                    ctx.deliverResult(callback, clause, playBillNode);
                    return true;
                } else {
                    return super.exec(callback);
                }
            }
        };
    }

    /**
     * Copies the playbill map into a programs node with one item per tracked channel, carrying
     * videoId, name and the start and end times in epoch seconds as text. Channels not yet
     * refreshed appear with an empty name and zero times.
     */
    private XulDataNode convertBill2Node() {
        XulDataNode resultItem = null;
        if (_playbillInfoList == null || _playbillInfoList.size() <= 0) {
            return null;
        }
        resultItem = XulDataNode.obtainDataNode("programs");
        for (PlaybillInfo info : _playbillInfoList.values()) {
            XulDataNode item = resultItem.appendChild("item");
            item.appendChild("videoId", info.videoId);
            item.appendChild("name", info.name);
            item.appendChild("startTime", String.valueOf(info.startTime));
            item.appendChild("endTime", String.valueOf(info.endTime));
        }
        return resultItem;
    }

    /**
     * 根据媒体id获取分类的数据
     */
    private XulPullDataCollection fetchDataByMediaId(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String filterType, String mediaIdStr) {
        // A media id that does not parse as valid yields null, so this pull is not served.
        final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(mediaIdStr);
        if (!mediaId.isValid()) {
            return null;
        }

        // When the clause gives a default channel asset id, the video's category is not looked up:
        // that asset id plus the media's video type form the category id and the category path
        // answers directly.
        String defaultChannelAssetId = clauseInfo.getConditionValue(DK_DEFAULT_CHANNEL_ASSET_ID);
        if (!TextUtils.isEmpty(defaultChannelAssetId)) {
            return fetchDataByCategoryId(ctx, clauseInfo, filterType, DataModelUtils.buildCategoryId(defaultChannelAssetId, "", mediaId.videoType));
        }

        // Two-stage collection: the first request finds the video's category, then a collection
        // from fetchDataByCategoryId becomes _proxyTarget and answers this and later pulls. The
        // first stage delivers nothing of its own because buildResult returns null and
        // deliverResult is empty.
        return new XulHttpPullDataCollection(ctx, clauseInfo) {
            // Stays null until the first reply names a category; reset clears it so the next pull
            // resolves the category again.
            XulPullDataCollection _proxyTarget;
            DataModelUtils.MediaId _mediaId = mediaId;

            @Override
            public boolean reset() {
                _proxyTarget = null;
                return true;
            }

            // Before the category is known, pulls run this collection's own lookup request;
            // afterwards they go straight to the proxy.
            @Override
            public boolean pull(XulDataCallback dataCallback) {
                if (_proxyTarget == null) {
                    return super.pull(dataCallback);
                }
                return _proxyTarget.pull(dataCallback);
            }

            // exec also calls pull, on the base collection before the proxy exists and on the
            // proxy after.
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                if (_proxyTarget == null) {
                    return super.pull(callback);
                }
                return _proxyTarget.pull(callback);
            }

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode categoryProject = XulDataNode.build(data);
                    String categoryId = null;

                    // The category comes from child node i of the reply; its id is combined with
                    // the original media's video type to form the category id.
                    XulDataNode categoryNode = categoryProject.getChildNode("i");
                    if (categoryNode != null) {
                        String categoryType = categoryNode.getChildNodeValue("type");
                        String categoryAssetId = categoryNode.getChildNodeValue("id");
                        categoryId = DataModelUtils.buildCategoryId(categoryAssetId, "", _mediaId.videoType);
                    }
                    // The proxy is executed with this collection's _callback, so its results reach
                    // the caller that pulled here; returning null keeps this stage from producing
                    // data itself.
                    if (categoryId != null) {
                        _proxyTarget = fetchDataByCategoryId(ctx, clauseInfo, filterType, categoryId);
                        _proxyTarget.exec(_callback);
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A reply without node i, or a parse failure, ends in a XulPullCollectionException
                // with a fixed error code.
                throw new XulPullCollectionException(XulUtils.tryParseInt("101300609"), "failed to resolve media's category");
            }

            @Override
            protected void deliverResult(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataNode result) {
            }

            // Lookup request for the video's category; the page arguments are not sent.
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n39_a_2").addQuery("nns_video_id", _mediaId.videoId);
                return httpTask;
            }
        };
    }

    /**
     * 根据分类id来获取分类的数据
     */
    private XulPullDataCollection fetchDataByCategoryId(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String filterType, String categoryIdStr) {
        // Routing is by the parsed category type: "live" and "playback" both use the live channel
        // path, and any other type uses the VOD path.
        final DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(categoryIdStr);
        XulPullDataCollection result = null;
        if ("live".equals(categoryId.categoryType)) {
            result = execLiveChannelClause(ctx, clauseInfo, filterType, categoryId);
        } else if ("playback".equals(categoryId.categoryType)) {
            result = execLiveChannelClause(ctx, clauseInfo, filterType, categoryId);
        } else {
            result = execVodClause(ctx, clauseInfo, filterType, categoryId);
        }
        return result;
    }

    /**
     * vod的分类查询
     */
    protected XulPullDataCollection execVodClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String filterType, DataModelUtils.CategoryId categoryId) {
        XulPullDataCollection result = null;
        // The filter is checked first: DKV_FILTER_MEDIA lists videos and DKV_FILTER_CAT fetches
        // the category. Under another filter, an empty category part means the asset root, whose
        // categories are fetched, with DK_FETCH_SUB_ITEM_DATA above 0 (0 when missing) requesting
        // that many videos and specials per category. A concrete category lists its videos unless
        // the action is DKV_ACT_GET_MEDIA_ASSETS_INFO_V2, which fetches the category instead.
        if (DKV_FILTER_MEDIA.equals(filterType)) {
            //获取分类下所有影片的列表
            result = fetchVideoItems(ctx, clauseInfo, categoryId);
        } else if (DKV_FILTER_CAT.equals(filterType)) {
            //获取分类
            result = fetchCatalog(ctx, clauseInfo, categoryId);
        } else if (TextUtils.isEmpty(categoryId.categoryId)) {
            //获取分类，需要时一并获取子项数据
            int fetchSubItems = XulUtils.tryParseInt(clauseInfo.getConditionValue(DK_FETCH_SUB_ITEM_DATA), 0);
            if (fetchSubItems > 0) {
                result = fetchCatalogAndSubItems(ctx, clauseInfo, categoryId, fetchSubItems);
            } else {
                result = fetchCatalog(ctx, clauseInfo, categoryId);
            }
        } else {
            XulClauseInfo.Conditions getAssetsInfo = clauseInfo.getCondition(DK_ACTION);
            if (getAssetsInfo != null && getAssetsInfo.test(DKV_ACT_GET_MEDIA_ASSETS_INFO_V2)) {
                //获取影片的分类信息
                result = fetchCatalog(ctx, clauseInfo, categoryId);
            } else {
                //获取分类下所有影片的列表
                result = fetchVideoItems(ctx, clauseInfo, categoryId);
            }
        }
        return result;
    }

    /**
     * 直播的分类查询
     */
    protected XulPullDataCollection execLiveChannelClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo, String filterType, DataModelUtils.CategoryId categoryId) {
        XulPullDataCollection result = null;
        // Live routing: DKV_FILTER_ALL builds the full cached channel tree; DKV_FILTER_MEDIA, or a
        // concrete category under another filter, lists channels; DKV_FILTER_CAT or an empty
        // category part fetches the category list.
        if (DKV_FILTER_ALL.equals(filterType)) {
            //获取全部的频道
            result = fetchAllLiveChannels(ctx, clauseInfo, categoryId);
        } else if (DKV_FILTER_MEDIA.equals(filterType)) {
            result = fetchLiveChannels(ctx, clauseInfo, categoryId);
        } else if (DKV_FILTER_CAT.equals(filterType)) {
            //获取分类
            result = fetchCatalog(ctx, clauseInfo, categoryId);
        } else if (TextUtils.isEmpty(categoryId.categoryId)) {
            //获取分类
            result = fetchCatalog(ctx, clauseInfo, categoryId);
        } else {
            result = fetchLiveChannels(ctx, clauseInfo, categoryId);
        }
        return result;
    }

    /**
     * 获取全部的直播频道
     */
    private XulPullDataCollection fetchAllLiveChannels(final XulDataServiceContext ctx, XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        // Sends the asset-info and channel-list requests together and merges them into one tree of
        // channels grouped by second-level category plus a flat list ordered by channel number. A
        // cached tree for the asset is delivered at once and the network result then only
        // refreshes the cache; without a cache hit the network result or an error is delivered.
        // Each delivery also registers the channels for playbill tracking and starts the playbill
        // timer.
        return new XulPullDataCollection() {

            XulHttpStack.XulHttpTask assetsInfoTask = XulHttpStack.newTask("n39_a_25");
            XulHttpStack.XulHttpTask channelListTask = XulHttpStack.newTask("n39_a_1");
            InputStream assetData, channelData;
            // Set in exec and read by the barrier callbacks; true means the cached tree was
            // already delivered, so later outcomes must not deliver again.
            boolean cacheHit = false;

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // Lookup, delivery and playbill bookkeeping run under the cache lock, so a refresh
                // for the same asset cannot replace the entry in between.
                synchronized (_cachedChannelList) {
                    XulDataNode dataNode = _cachedChannelList.get(categoryIdObj.assetId);
                    cacheHit = (dataNode != null);
                    if (cacheHit) {
                        structurePlaybill(dataNode, ctx, clauseInfo);
                        ctx.deliverResult(callback, clause, dataNode);
                        checkExistPlayBillRequest();
                    }
                }
                // The barrier wraps both response handlers and then runs onOk or onError; the
                // handlers themselves only stash the bodies or set an error code on the clause.
                XulHttpTaskBarrier taskBarrier = new XulHttpTaskBarrier();
                Runnable onBarrierReached = new Runnable() {
                    @Override
                    public void run() {
                        // If either body is missing the callback returns without delivering or
                        // caching anything.
                        if (assetData == null || channelData == null) {
                            return;
                        }
                        XulDataNode channelList = buildChannelListWithCategory(buildCategoryList(assetData), channelData);
                        // A failed merge reports an error only when no cached tree was delivered;
                        // the cache keeps its old entry.
                        if (channelList == null) {
                            if (!cacheHit) {
                                ctx.deliverError(callback, clause);
                            }
                            return;
                        }
                        // The fresh tree replaces the cached one even after a cache hit, so the
                        // next query for this asset receives it.
                        synchronized (_cachedChannelList) {
                            _cachedChannelList.put(categoryIdObj.assetId, channelList);
                        }
                        if (!cacheHit) {
                            structurePlaybill(channelList, ctx, clauseInfo);
                            ctx.deliverResult(callback, clause, channelList);
                            checkExistPlayBillRequest();
                        }
                    }
                };
                Runnable onError = new Runnable() {
                    @Override
                    public void run() {
                        if (!cacheHit) {
                            ctx.deliverError(callback, clause);
                        }
                    }
                };
                taskBarrier.onOk(onBarrierReached);
                taskBarrier.onError(onError);

                // The channel list is requested for category "1000" except for playback, where the
                // parsed category part is sent.
                String categoryId = "1000";
                if ("playback".equals(categoryIdObj.categoryType)) {
                    categoryId = categoryIdObj.categoryId;
                }

                // The asset info supplies the category list that names and orders the channel
                // groups in the merge.
                assetsInfoTask.addQuery("nns_media_assets_id", categoryIdObj.assetId)
                        .get(taskBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.code == 200 && response.data != null) {
                                    assetData = response.data;
                                } else {
                                    // A failed request leaves its body null and sets a fixed error
                                    // code on the clause.
                                    clause.setError(XulUtils.tryParseInt("101300609"));
                                }
                                return 0;
                            }
                        }));
                channelListTask.addQuery("nns_media_assets_id", categoryIdObj.assetId)
                        .addQuery("nns_category_id", categoryId)
                        .addQuery("nns_include_category", "1")
                        .get(taskBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.code == 200 && response.data != null) {
                                    channelData = response.data;
                                } else {
                                    clause.setError(XulUtils.tryParseInt("101300610"));
                                }
                                return 0;
                            }
                        }));
                return true;
            }

            // Starts the repeating playbill check once: the message repeats every 60000 ms, up to
            // Integer.MAX_VALUE times, under the EVENT_CHECK_EXIST_PLAYBILL_REQUEST tag. While
            // messageHelper is non-null later calls do nothing, and checkExistPlaybillRequest
            // cancels it when no tracked context remains.
            private synchronized void checkExistPlayBillRequest() {
                if (messageHelper == null) {
                    messageHelper = XulMessageCenter.buildMessage();
                    messageHelper.setInterval(60 * 1000).setRepeat(Integer.MAX_VALUE).
                            setTag(CommonMessage.EVENT_CHECK_EXIST_PLAYBILL_REQUEST).post();
                    XulLog.d("devtag","messageHelper is null");
                }
            }

            // Cancelling stops both HTTP tasks; a cached tree that was already delivered is
            // unaffected.
            @Override
            public boolean cancel() {
                assetsInfoTask.cancel();
                channelListTask.cancel();
                return true;
            }

            // Turns the asset info into a list node whose own fields describe the asset and whose
            // sub_items hold one category entry per child of arg_list/category_list. Entry ids
            // join the asset id, the child's category id and the requested category type. A parse
            // error is logged and yields null, which makes the merge below return null as well.
            private XulDataNode buildCategoryList(InputStream data) {
                try {
                    XulDataNode assetsInfo = XulDataNode.build(data);
                    //获取直播频道和点播分类
                    XulDataNode categoryNode = XulDataNode.obtainDataNode("list");
                    String channelId = assetsInfo.getChildNodeValue("id");
                    buildCategoryInfo(categoryNode, channelId, "", categoryIdObj.categoryType, assetsInfo);
                    XulDataNode subItems = categoryNode.appendChild("sub_items");
                    subItems.setAttribute("type", "category");
                    {
                        // A missing arg_list throws here and is caught below; a missing
                        // category_list just leaves sub_items empty.
                        XulDataNode categoryItem = assetsInfo.getChildNode("arg_list").getChildNode("category_list");
                        for (categoryItem = categoryItem == null ? null : categoryItem.getFirstChild(); categoryItem != null; categoryItem = categoryItem.getNext()) {
                            XulDataNode node = subItems.appendChild("item");
                            String id = categoryItem.getChildNodeValue("id");
                            buildCategoryInfo(node, channelId, id, categoryIdObj.categoryType, categoryItem);
                        }
                        subItems.setAttribute("size", categoryNode.size());
                    }
                    return categoryNode;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    return null;
                }
            }

            // Fills one category entry. A source type of "4" gives the recommend style, which
            // findCategoryName and sortByCategoryList skip when naming and ordering channel
            // groups. The main image is img0, or img1 when img0 is empty.
            private void buildCategoryInfo(XulDataNode itemNode, String channelId, String categoryId, String categoryType, XulDataNode categoryItem) {
                String categoryId2 = DataModelUtils.buildCategoryId(channelId, categoryId, categoryType);
                String name = categoryItem.getChildNodeValue("name");
                String categoryItem_type = categoryItem.getChildNodeValue("type");
                itemNode.setAttribute("type", "category");
                itemNode.appendChild("id", categoryId2);
                itemNode.appendChild("name", name);
                if ("4".equals(categoryItem_type)) {
                    itemNode.appendChild("style", "recommend");
                } else {
                    itemNode.appendChild("style", "common");
                }
                XulDataNode action = itemNode.appendChild("action");
                action.appendChild("act", "");
                XulDataNode extInfo = action.appendChild("ext_info");
                extInfo.appendChild("categoryId", categoryId2);
                String img0Str = categoryItem.getChildNodeValue("img0");
                String img1Str = categoryItem.getChildNodeValue("img1");
                String img2Str = categoryItem.getChildNodeValue("img2");
                String img_iconStr = categoryItem.getChildNodeValue("img_icon");
                XulDataNode images = itemNode.appendChild("images");
                String imgMainStr = DataModelUtils.selectFirstNotEmptyString(img0Str, img1Str);
                DataModelUtils.imageListAddItem(images, imgMainStr, "main");
                DataModelUtils.imageListAddItem(images, img_iconStr, "icon");
            }

            // Builds a category node with two sub_items: the first, typed media, is filled last
            // with unique channels ordered by channel number; the second, typed category, holds
            // one group per second-level category in asset order. A channel is dropped when
            // buildChannelInfo rejects it, when its category id is empty or "1000", or when no
            // non-recommend category matches it; only channels placed in a group reach the flat
            // list.
            private XulDataNode buildChannelListWithCategory(XulDataNode assetNode, InputStream data) {
                try {
                    //添加二级分类
                    XulDataNode arg_listNode = XulDataNode.build(data);
                    XulDataNode categoryNode = XulDataNode.obtainDataNode("category");
                    categoryNode.appendChild("id", categoryIdObj.toString());

                    XulDataNode subItems = categoryNode.appendChild("sub_items");
                    subItems.setAttribute("type", "media");
                    XulDataNode subCategoryItems = categoryNode.appendChild("sub_items");
                    subCategoryItems.setAttribute("type", "category");
                    HashMap<String, XulDataNode> second_category = new HashMap<String, XulDataNode>();
                    // Iteration starts at the node reached through l, il and i and walks its
                    // siblings, so each sibling of that first i is one channel.
                    for (XulDataNode channelNode = arg_listNode.getChildNode("l", "il", "i"); channelNode != null;
                         channelNode = channelNode.getNext()) {
                        XulDataNode channelItem = XulDataNode.obtainDataNode("item");
                        String second_cate;
                        if (!buildChannelInfo(channelItem, categoryIdObj, channelNode)) {
                            continue;
                        }

                        XulDataNode categoryItem = channelItem.getChildNode("category");
                        String category_id = categoryItem == null ? null : categoryItem.getAttributeValue("id");
                        if (TextUtils.isEmpty(category_id) || "1000".equals(category_id)) {
                            continue;
                        }
                        //二级分类装入分类
                        second_cate = findCategoryName(assetNode, category_id);
                        if (TextUtils.isEmpty(second_cate)) {
                            continue;
                        }
                        // Groups are keyed by raw category id: the first channel of a category
                        // creates the group item with a built category id and the looked-up name,
                        // and later ones append to that group's sub_items.
                        XulDataNode second_category_list = second_category.get(category_id);
                        XulDataNode item_sub_items = null;
                        if (second_category_list == null) {
                            second_category_list = XulDataNode.obtainDataNode("item");
                            second_category_list.appendChild("id", DataModelUtils.buildCategoryId(categoryIdObj.assetId, category_id, categoryIdObj.categoryType));
                            second_category_list.appendChild("name", second_cate);
                            item_sub_items = second_category_list.appendChild("sub_items");
                            item_sub_items.setAttribute("type", "media");
                            second_category.put(category_id, second_category_list);
                        } else {
                            item_sub_items = second_category_list.getChildNode("sub_items");
                        }

                        item_sub_items.appendChild(channelItem);
                    }
                    // second_category is a HashMap with no useful order, so groups are appended
                    // following the asset's category order instead.
                    sortByCategoryList(assetNode, second_category, subCategoryItems);
                    subCategoryItems.setAttribute("size", subCategoryItems.size());

                    //按频道号排序并去重
                    Map<String, XulDataNode> channelsByTag = new TreeMap<String, XulDataNode>();
                    //查询到标签的值
                    XulQuery.XulQueryContext tagsQuery = XulQuery.compile("tags", "tag", "[type=channel]");
                    // TreeMap orders channel tags as strings: tags "2", "10" and "10" come out as
                    // "10" then "2", and the second "10" is skipped, keeping the first occurrence
                    // in group order. The tag is the channel-typed tag that buildChannelInfo fills
                    // from c_no; a channel without one is left out. Clones are stored so the
                    // originals stay inside their groups.
                    String channelTag = "";
                    for (XulDataNode itemNode = subCategoryItems.getChildNode("item"); itemNode != null; itemNode = itemNode.getNext()) {
                        for (XulDataNode channel = itemNode.getChildNode("sub_items", "item"); channel != null; channel = channel.getNext()) {
                            channelTag = tagsQuery.selectValue(channel);
                            if (TextUtils.isEmpty(channelTag) || channelsByTag.get(channelTag) != null) {
                                continue;
                            }
                            channelsByTag.put(channelTag, channel.makeClone());
                        }
                    }

                    //把数据放回原来的地方
                    for (XulDataNode itemNode : channelsByTag.values()) {
                        subItems.appendChild(itemNode);
                    }
                    subItems.setAttribute("size", subItems.size());

                    return categoryNode;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                    return null;
                }
            }

            // Returns the name of the first non-recommend category whose built id contains
            // category_id as a substring, or null when none does.
            private String findCategoryName(XulDataNode assetNode, String category_id) {
                String id, name, type;
                for (XulDataNode subItemNode = assetNode.getChildNode("sub_items", "item"); subItemNode != null;
                     subItemNode = subItemNode.getNext()) {
                    id = subItemNode.getChildNodeValue("id");
                    name = subItemNode.getChildNodeValue("name");
                    type = subItemNode.getChildNodeValue("style");
                    //跳过推荐分类
                    if ("recommend".equals(type)) {
                        continue;
                    }
                    if (id.contains(category_id)) {
                        return name;
                    }
                }
                return null;
            }

            // Walks the asset's category entries in order, skipping recommend ones, and for each
            // appends the first group whose raw category id occurs in the entry's built id. A
            // group with no matching entry is not appended, so its channels are absent from both
            // the grouped and the flat list.
            private void sortByCategoryList(XulDataNode assetNode, HashMap<String, XulDataNode> second_category, XulDataNode sub) {
                //按分类列表的顺序添加二级分类
                String id, type;
                XulDataNode subItemNode = assetNode.getChildNode("sub_items", "item");
                while (subItemNode != null) {
                    id = subItemNode.getChildNodeValue("id");
                    type = subItemNode.getChildNodeValue("style");
                    //跳过推荐分类
                    if ("recommend".equals(type)) {
                        subItemNode = subItemNode.getNext();
                        continue;
                    }
                    for (HashMap.Entry<String, XulDataNode> entry : second_category.entrySet()) {
                        if (id.contains(entry.getKey())) {
                            sub.appendChild(entry.getValue());
                            break;
                        }
                    }
                    subItemNode = subItemNode.getNext();
                }
            }

            // Fills one channel item and returns false when arg_list exists but has no c_no,
            // telling the caller to drop the channel; without arg_list it returns true with no
            // channel number. Time shift starts enabled and is turned off when caps lacks "TSTV",
            // and the resulting "0" or "-1" is built into the media id together with the multicast
            // play URL. The shift begin, min and max stay "0" unless arg_list supplies them.
            private boolean buildChannelInfo(XulDataNode channelItem, DataModelUtils.CategoryId categoryId, XulDataNode channelInfo) {
                String channelId = channelInfo.getChildNodeValue("id");
                String name = channelInfo.getChildNodeValue("name");
                String categoryName = channelInfo.getChildNodeValue("type_name");
                String channelNo = null;
                String category_id = null;
                String shiftLiveMutlicastlUrl = "";

                String beginPos = "0";
                /**时移最小长度*/
                String minLen = "0";
                /**时移最大长度*/
                String maxLen = "0";
                boolean enableTimeShift = true;

                String cornerMarkImg = "";
                XulDataNode channelArgList = channelInfo.getChildNode("arg_list");
                if (channelArgList != null) {
                    shiftLiveMutlicastlUrl = channelArgList.getChildNodeValue("c_playurl_live_mutlicast", shiftLiveMutlicastlUrl);
                    category_id = channelArgList.getChildNodeValue("category");
                    String template_id = channelArgList.getChildNodeValue("template_id");
                    if (!TextUtils.isEmpty(template_id)) {
                        channelItem.appendChild("template_id", template_id);
                    }
                    String instance_id = channelArgList.getChildNodeValue("instance_id");
                    if (!TextUtils.isEmpty(instance_id)) {
                        channelItem.appendChild("instance_id", instance_id);
                    }
                    channelNo = channelArgList.getChildNodeValue("c_no");
                    if (TextUtils.isEmpty(channelNo)) {
                        return false;
                    }
                    String caps = channelArgList.getChildNodeValue("caps", "");
                    if (!caps.contains("TSTV")) {
                        enableTimeShift = false;
                    }

                    minLen = channelArgList.getChildNodeValue("c_ts_limit_min", minLen);
                    maxLen = channelArgList.getChildNodeValue("c_ts_limit_max", maxLen);
                    beginPos = channelArgList.getChildNodeValue("c_ts_default_pos", beginPos);
                    String free = channelArgList.getChildNodeValue("pay_status");
                    // The corner mark is the first non-empty of four candidates and is chosen only
                    // when pay_status is "1"; otherwise an empty string is appended below.
                    if ("1".equals(free)) {
                        String cornerMarkImg_1 = channelArgList.getChildNodeValue("corner_mark_img_1");
                        String cornerMarkImg_2 = channelArgList.getChildNodeValue("corner_mark_img_2");
                        String cornerMarkImg_3 = channelArgList.getChildNodeValue("corner_mark_img_3");
                        String cornerMarkImg_4 = channelArgList.getChildNodeValue("corner_mark_img_4");
                        cornerMarkImg = DataModelUtils.selectFirstNotEmptyString(cornerMarkImg_1, cornerMarkImg_2, cornerMarkImg_3, cornerMarkImg_4);
                    }

                }
                String channelItemId = DataModelUtils.buildMediaId(channelId, categoryId.categoryType, enableTimeShift ? "0" : "-1", shiftLiveMutlicastlUrl);
                channelItem.setAttribute("type", "media");
                channelItem.appendChild("id", channelItemId);
                channelItem.appendChild("name", name);
                if (!TextUtils.isEmpty(channelNo)) {
                    XulDataNode tags = channelItem.appendChild("tags");
                    DataModelUtils.addNotEmptyTag(tags, null, "channel", channelNo);
                }
                channelItem.appendChild("category", categoryName).setAttribute("id", category_id);

                String img_h = channelInfo.getChildNodeValue("img_h");
                String img_s = channelInfo.getChildNodeValue("img_s");
                String img_v = channelInfo.getChildNodeValue("img_v");

                XulDataNode images = channelItem.appendChild("posters");
                String imgMainStr = DataModelUtils.selectFirstNotEmptyString(img_h, img_v, img_s);
                // A channel with no poster at all gets the bundled default channel icon as its
                // main image.
                if (TextUtils.isEmpty(imgMainStr)) {
                    imgMainStr = "file:///.assets/images/icons/default_channel_icon.png";
                }
                DataModelUtils.imageListAddItem(images, imgMainStr, "main");
                DataModelUtils.imageListAddItem(images, img_h, "horizontal");
                DataModelUtils.imageListAddItem(images, img_v, "vertical");
                DataModelUtils.imageListAddItem(images, img_s, "square");

                XulDataNode playlist = channelItem.appendChild("playlist").setAttribute("type", "main");
                XulDataNode videoItem = playlist.appendChild("item").setAttribute("index", "1").setAttribute("type", "video");
                videoItem.appendChild("id", channelItemId);
                videoItem.appendChild("name", name);
                videoItem.appendChild("program_text", "");//本期节目
                videoItem.appendChild("type", "live");
                // The time-shift badge is added only while time shift stayed enabled.
                if (enableTimeShift) {
                    videoItem.appendChild("time_shift_corner", "file:///.assets/images/player/timeshift_corner.png");
                }

                XulDataNode media_list = channelInfo.getChildNode("media_list");
                // Resolution text joins the quality values of media_list and adds "auto" when
                // hls_multi_kbps is "1", then drops the leading comma: qualities hd and sd with
                // the flag set give "hd,sd,auto". With no qualities and no flag the resolution
                // node is omitted.
                StringBuffer soft = new StringBuffer();
                if (media_list != null) {
                    for (XulDataNode node_soft = media_list.getFirstChild(); node_soft != null; node_soft = node_soft.getNext()) {
                        String quality = node_soft.getChildNodeValue("quality");
                        if (!TextUtils.isEmpty(quality)) {
                            soft.append("," + quality);
                        }
                    }
                }
                String hlsMultiKbps = channelInfo.getChildNodeValue("hls_multi_kbps");
                if (!TextUtils.isEmpty(hlsMultiKbps)) {
                    if ("1".equals(hlsMultiKbps)) {
                        soft.append(",auto");
                    }
                }
                if (soft.length() > 0) {
                    videoItem.appendChild("resolution", soft.substring(1));
                }
                videoItem.appendChild("corner-mark", cornerMarkImg);

                XulDataNode liveTag = videoItem.appendChild("live");
                liveTag.appendChild("shift").setAttribute("begin", beginPos).setAttribute("min", minLen).setAttribute("max", maxLen);
                return true;
            }
        };
    }

    /**
     * 获取直播频道
     */
    private XulPullDataCollection fetchLiveChannels(final XulDataServiceContext ctx, XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        // Paged channel list for one live category. Unlike fetchAllLiveChannels it does no caching
        // or grouping and keeps channels without c_no; a page with no channels calls
        // finishPullData.
        return new XulHttpPullDataCollection(ctx, clauseInfo) {

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                return buildChannelList(data);
            }

            private XulDataNode buildChannelList(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode apiResultData = XulDataNode.build(data);
                    XulDataNode categoryNode = XulDataNode.obtainDataNode("category");
                    categoryNode.appendChild("id", categoryIdObj.toString());

                    XulDataNode subItems = categoryNode.appendChild("sub_items");
                    subItems.setAttribute("type", "media");
                    for (XulDataNode channelNode = apiResultData.getChildNode("l", "il", "i"); channelNode != null;
                         channelNode = channelNode.getNext()) {
                        XulDataNode channelItem = subItems.appendChild("item");
                        buildChannelInfo(channelItem, categoryIdObj, channelNode);
                    }
                    subItems.setAttribute("size", subItems.size());
                    if (subItems.size() == 0) {
                        finishPullData();
                    }
                    return categoryNode;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                }
                throw new XulPullCollectionException(XulUtils.tryParseInt("101300610"), "get live channels failed!");
            }

            // The page arguments are not sent; nns_category_id is added only when the category
            // part is non-empty.
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n39_a_1").addQuery("nns_media_assets_id", categoryIdObj.assetId);
                if (!TextUtils.isEmpty(categoryIdObj.categoryId)) {
                    task.addQuery("nns_category_id", categoryIdObj.categoryId);
                }
                return task;
            }

            // Same mapping as the all-channels builder except: no c_no requirement, no default
            // icon, no corner mark or time-shift badge, and the multicast URL is also written as
            // the playurl_live_mutlicast attribute of the shift node.
            private void buildChannelInfo(XulDataNode channelItem, DataModelUtils.CategoryId categoryId, XulDataNode channelInfo) {
                String channelId = channelInfo.getChildNodeValue("id");
                String name = channelInfo.getChildNodeValue("name");
                String categoryName = channelInfo.getChildNodeValue("type_name");
                String channelNo = null;
                String category_id = null;
                String shiftLiveMutlicastlUrl = "";
                String beginPos = "0";
                /**时移最小长度*/
                String minLen = "0";
                /**时移最大长度*/
                String maxLen = "0";
                boolean enableTimeShift = true;

                XulDataNode channelArgList = channelInfo.getChildNode("arg_list");
                if (channelArgList != null) {
                    shiftLiveMutlicastlUrl = channelArgList.getChildNodeValue("c_playurl_live_mutlicast", shiftLiveMutlicastlUrl);
                    String template_id = channelArgList.getChildNodeValue("template_id");
                    if (!TextUtils.isEmpty(template_id)) {
                        channelItem.appendChild("template_id", template_id);
                    }
                    String instance_id = channelArgList.getChildNodeValue("instance_id");
                    if (!TextUtils.isEmpty(instance_id)) {
                        channelItem.appendChild("instance_id", instance_id);
                    }
                    category_id = channelArgList.getChildNodeValue("category");
                    channelNo = channelArgList.getChildNodeValue("c_no");
                    String caps = channelArgList.getChildNodeValue("caps", "");
                    if (!caps.contains("TSTV")) {
                        enableTimeShift = false;
                    }
                    minLen = channelArgList.getChildNodeValue("c_ts_limit_min", minLen);
                    maxLen = channelArgList.getChildNodeValue("c_ts_limit_max", maxLen);
                    beginPos = channelArgList.getChildNodeValue("c_ts_default_pos", beginPos);
                }
                String channelItemId = DataModelUtils.buildMediaId(channelId, categoryId.categoryType, enableTimeShift ? "0" : "-1", shiftLiveMutlicastlUrl);
                channelItem.setAttribute("type", "media");
                channelItem.appendChild("id", channelItemId);
                channelItem.appendChild("name", name);
                if (!TextUtils.isEmpty(channelNo)) {
                    XulDataNode tags = channelItem.appendChild("tags");
                    DataModelUtils.addNotEmptyTag(tags, null, "channel", channelNo);
                }
                channelItem.appendChild("category", categoryName).setAttribute("id", category_id);

                String img_h = channelInfo.getChildNodeValue("img_h");
                String img_s = channelInfo.getChildNodeValue("img_s");
                String img_v = channelInfo.getChildNodeValue("img_v");
                XulDataNode images = channelItem.appendChild("posters");
                String imgMainStr = DataModelUtils.selectFirstNotEmptyString(img_h, img_v, img_s);
                DataModelUtils.imageListAddItem(images, imgMainStr, "main");
                DataModelUtils.imageListAddItem(images, img_h, "horizontal");
                DataModelUtils.imageListAddItem(images, img_v, "vertical");
                DataModelUtils.imageListAddItem(images, img_s, "square");

                XulDataNode playlist = channelItem.appendChild("playlist").setAttribute("type", "main");
                XulDataNode videoItem = playlist.appendChild("item").setAttribute("index", "1").setAttribute("type", "video");
                videoItem.appendChild("id", channelItemId);
                videoItem.appendChild("name", name);
                videoItem.appendChild("program_text", "");//本期节目
                videoItem.appendChild("type", "live");
                XulDataNode media_list = channelInfo.getChildNode("media_list");
                StringBuffer soft = new StringBuffer();
                if (media_list != null) {
                    for (XulDataNode node_soft = media_list.getFirstChild(); node_soft != null; node_soft = node_soft.getNext()) {
                        String quality = node_soft.getChildNodeValue("quality");
                        if (!TextUtils.isEmpty(quality)) {
                            soft.append("," + quality);
                        }
                    }
                }
                //分辨率选择

                String hlsMultiKbps = channelInfo.getChildNodeValue("hls_multi_kbps");
                if (!TextUtils.isEmpty(hlsMultiKbps)) {
                    if ("1".equals(hlsMultiKbps)) {
                        soft.append(",auto");
                    }
                }
                if (soft.length() > 0) {
                    videoItem.appendChild("resolution", soft.substring(1));
                }

                XulDataNode liveTag = videoItem.appendChild("live");
                liveTag.appendChild("shift").setAttribute("begin", beginPos).setAttribute("min", minLen).setAttribute("max", maxLen).setAttribute("playurl_live_mutlicast", shiftLiveMutlicastlUrl);
            }
        };
    }

    /**
     * 获取分类
     */
    private XulPullDataCollection fetchCatalog(XulDataServiceContext ctx, XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        // Fetches one category level: the list node describes the requested asset and its
        // sub_items hold one entry per child of arg_list/category_list. Ids join the asset id from
        // the reply with each child's id and the requested category type.
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                XulHttpStack.XulHttpTask xulHttpTask = XulHttpStack.newTask("n39_a_25")
                        .addQuery("nns_media_assets_id", categoryIdObj.assetId)
                        .addQuery("nns_category_id", categoryIdObj.categoryId);

                return xulHttpTask;
            }

            // A parse error or a missing arg_list is logged and rethrown as
            // XulPullCollectionException with a fixed code.
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode arg_listNode = XulDataNode.build(data);
                    XulDataNode categoryNode = XulDataNode.obtainDataNode("list");

                    String id = arg_listNode.getChildNodeValue("id");
                    buildCategoryInfo(categoryNode, id, "", categoryIdObj.categoryType, arg_listNode);

                    XulDataNode subItems = categoryNode.appendChild("sub_items");
                    subItems.setAttribute("type","category");
                    {
                        XulDataNode categoryItem = arg_listNode.getChildNode("arg_list").getChildNode("category_list");
                        for (categoryItem = categoryItem == null ? null : categoryItem.getFirstChild(); categoryItem != null; categoryItem = categoryItem.getNext()) {
                            XulDataNode node = subItems.appendChild("item");
                            String cate_gory_id = categoryItem.getChildNodeValue("id");
                            buildCategoryInfo(node, id, cate_gory_id, categoryIdObj.categoryType, categoryItem);
                        }
                        subItems.setAttribute("size", categoryNode.size());
                    }
                    return categoryNode;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                }
                throw new XulPullCollectionException(XulUtils.tryParseInt("101300609"), "get category failed!");
            }

            // Same entry shape as the one in fetchAllLiveChannels, except that the main image also
            // falls back to img2 after img0 and img1.
            private void buildCategoryInfo(XulDataNode itemNode, String meidia_Id, String cate_gory_id, String categoryType, XulDataNode categoryItem) {
                String categoryId = DataModelUtils.buildCategoryId(meidia_Id, cate_gory_id, categoryType);
                String name = categoryItem.getChildNodeValue("name");
                String categoryItem_type = categoryItem.getChildNodeValue("type");
                itemNode.setAttribute("type", "category");
                itemNode.appendChild("id", categoryId);
                itemNode.appendChild("name", name);
                if ("4".equals(categoryItem_type)) {
                    itemNode.appendChild("style", "recommend");
                } else {
                    itemNode.appendChild("style", "common");
                }
                XulDataNode action = itemNode.appendChild("action");
                action.appendChild("act", "");
                XulDataNode extInfo = action.appendChild("ext_info");
                extInfo.appendChild("categoryId", categoryId);
                String img0Str = categoryItem.getChildNodeValue("img0");
                String img1Str = categoryItem.getChildNodeValue("img1");
                String img2Str = categoryItem.getChildNodeValue("img2");
                String img_iconStr = categoryItem.getChildNodeValue("img_icon");
                XulDataNode images = itemNode.appendChild("images");
                String imgMainStr = DataModelUtils.selectFirstNotEmptyString(img0Str, img1Str, img2Str);
                DataModelUtils.imageListAddItem(images, imgMainStr, "main");
                DataModelUtils.imageListAddItem(images, img_iconStr, "icon");

            }

        };
        return pullDataCollection;
    }

    /**
     * 获取点播分类, 并包含子菜单数据
     */
    private XulPullDataCollection fetchCatalogAndSubItems(XulDataServiceContext ctx, XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj, final int subItemNum) {
        // Fetches an asset's categories together with preview content, requesting subItemNum
        // specials and subItemNum videos per category in one call. A category item may get two
        // sub_items children, typed special and video, each with a total from the reply's row
        // counts (0 when missing).
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {

            // Category ids here are built from asset and category id only, without a type; a
            // missing name falls back to media_asset_name, and the name is copied into ext_info
            // too.
            private void buildCategoryInfo(String mediaType, XulDataNode itemNode, String meidia_Id, String cate_gory_id, XulDataNode categoryItem) {
                String categoryId = DataModelUtils.buildCategoryId(meidia_Id, cate_gory_id);
                String name = categoryItem.getChildNodeValue("name");
                if (TextUtils.isEmpty(name)) {
                    name = categoryItem.getChildNodeValue("media_asset_name");
                }
                itemNode.setAttribute("type", "category");
                itemNode.appendChild("id", categoryId);
                itemNode.appendChild("name", name);
                XulDataNode action = itemNode.appendChild("action");
                action.appendChild("act", "");
                XulDataNode extInfo = action.appendChild("ext_info");
                extInfo.appendChild("categoryId", categoryId);
                extInfo.appendChild("categoryName", name);

                buildImages(mediaType, itemNode, categoryItem);
            }

            // Video entries get a VOD media id from the reply's id; the desc and tags come from
            // arg_list and are left out entirely when arg_list is absent.
            private void buildMediaInfo(String mediaType, XulDataNode itemNode, XulDataNode categoryItem) {
                String assetId, name, videoType;
                assetId = categoryItem.getChildNodeValue("id");
                name = categoryItem.getChildNodeValue("name");
                videoType = categoryItem.getChildNodeValue("mark");
                itemNode.setAttribute("type", "media");

                XulDataNode argListNode = categoryItem.getChildNode("arg_list");
                itemNode.appendChild("id", DataModelUtils.buildMediaId(assetId, "vod"));
                itemNode.appendChild("name", name);
                if (argListNode != null) {
                    itemNode.appendChild("desc", argListNode.getChildNodeValue("summary"));
                    XulDataNode tagsNode = itemNode.appendChild("tags");
                    DataModelUtils.addNotEmptyTag(tagsNode, null, "sort", argListNode.getChildNodeValue("kind"));
                    DataModelUtils.addNotEmptyTag(tagsNode, null, "country", argListNode.getChildNodeValue("area"));
                    DataModelUtils.addNotEmptyTag(tagsNode, null, "years", argListNode.getChildNodeValue("online_time"));
                    DataModelUtils.addNotEmptyTag(tagsNode, null, "score", argListNode.getChildNodeValue("user_score"));
                }

                buildImages(mediaType, itemNode, categoryItem);
            }

            // Specials open through the m_open_special action; the ext_info id is built with
            // "@@special" as the asset part and the special's id, and the poster is added as
            // background both to ext_info images and to the item's own images.
            private void buildSpecialInfo(String mediaType, XulDataNode itemNode, XulDataNode categoryItem) {
                itemNode.setAttribute("type", "special");
                String id = categoryItem.getChildNodeValue("id");
                String name = categoryItem.getChildNodeValue("name");
                XulDataNode argListNode = categoryItem.getChildNode("arg_list");
                String desc = null;
                String bkg = null;
                if (argListNode != null) {
                    desc = argListNode.getChildNodeValue("summary");
                    bkg = argListNode.getChildNodeValue("poster");
                }
                itemNode.appendChild("id", id);
                itemNode.appendChild("name", name);
                itemNode.appendChild("desc", desc);
                XulDataNode actionNode = itemNode.appendChild("action");
                actionNode.appendChild("act", "m_open_special");
                XulDataNode extInfoNode = actionNode.appendChild("ext_info");
                extInfoNode.appendChild("id", DataModelUtils.buildCategoryId("@@special", id));
                extInfoNode.appendChild("name", name);

                XulDataNode imagesExtInfo = extInfoNode.appendChild("images");
                DataModelUtils.imageListAddItem(imagesExtInfo, bkg, "background");
                XulDataNode images = buildImages(mediaType, itemNode, categoryItem);
                DataModelUtils.imageListAddItem(images, bkg, "background");
            }

            // Main image is the first non-empty of vertical, horizontal and square; icon falls
            // back to media_asset_img and mark_img becomes the corner mark. The node is returned
            // so callers can add further entries.
            private XulDataNode buildImages(String mediaType, XulDataNode itemNode, XulDataNode categoryItem) {
                String img_v = categoryItem.getChildNodeValue("img_v");
                String img_h = categoryItem.getChildNodeValue("img_h");
                String img_s = categoryItem.getChildNodeValue("img_s");
                String img_icon = categoryItem.getChildNodeValue("img_icon");
                if (TextUtils.isEmpty(img_icon)) {
                    img_icon = categoryItem.getChildNodeValue("media_asset_img");
                }
                String cornerMarkImg = categoryItem.getChildNodeValue("mark_img");

                String imgMainStr = DataModelUtils.selectFirstNotEmptyString(img_v, img_h, img_s);
                XulDataNode images = null;
                images = itemNode.appendChild("images");

                DataModelUtils.imageListAddItem(images, imgMainStr, "main");
                DataModelUtils.imageListAddItem(images, img_v, "vertical");
                DataModelUtils.imageListAddItem(images, img_h, "horizontal");
                DataModelUtils.imageListAddItem(images, img_s, "square");
                DataModelUtils.imageListAddItem(images, img_icon, "icon");
                DataModelUtils.imageListAddItem(images, cornerMarkImg, "corner-mark");
                return images;
            }

            // Any exception while reshaping is logged and rethrown as XulPullCollectionException
            // with a fixed code.
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode root = XulDataNode.build(data);
                    // The content lives under node l; when l is absent the list has no asset
                    // fields and an empty sub_items.
                    root = root.getChildNode("l");
                    XulDataNode resultListNode = XulDataNode.obtainDataNode("list");

                    String meidia_Id = "";

                    if (root != null) {
                        XulDataNode mediaCategoryNode = root.getChildNode("media_asset_info");
                        meidia_Id = mediaCategoryNode.getChildNodeValue("media_asset_id");
                        buildCategoryInfo("media_asset_category", resultListNode, meidia_Id, "", mediaCategoryNode);
                    }

                    XulDataNode subItems = resultListNode.appendChild("sub_items");
                    // Each child of l/il is a category. Its arg_list is used without a null check,
                    // so a category lacking it throws and fails the whole result.
                    XulDataNode categorySubItems = root == null ? null : root.getChildNode("il");
                    for (XulDataNode categoryItem = categorySubItems == null ? null : categorySubItems.getFirstChild(); categoryItem != null; categoryItem = categoryItem.getNext()) {

                        String category_id = categoryItem.getChildNodeValue("id");
                        String mediaType = categoryItem.getChildNodeValue("type");

                        XulDataNode itemNode = subItems.appendChild("item");
                        buildCategoryInfo(mediaType, itemNode, meidia_Id, category_id, categoryItem);
                        XulDataNode argListNode = categoryItem.getChildNode("arg_list");
                        String total_special_rows = argListNode.getChildNodeValue("total_special_rows");
                        String total_video_rows = argListNode.getChildNodeValue("total_video_rows");
                        int intTotalVideoRows = XulUtils.tryParseInt(total_video_rows, 0);
                        int intTotalSpecialRows = XulUtils.tryParseInt(total_special_rows, 0);

                        XulDataNode specialArgsListNode = argListNode.getChildNode("special_list");
                        XulDataNode specialSubItems = specialArgsListNode == null ? null : specialArgsListNode.getChildNode("il");

                        XulDataNode videoArgsListNode = argListNode.getChildNode("video_list");
                        XulDataNode videoSubItems = videoArgsListNode == null ? null : videoArgsListNode.getChildNode("il");

                        // A sub_items block is added only when its list has at least one child; a
                        // category with both gets the special block first, then the video block.
                        if (specialSubItems != null && specialSubItems.getFirstChild() != null) {
                            XulDataNode mediaSubItems = itemNode.appendChild("sub_items");

                            for (XulDataNode specialItem = specialSubItems.getFirstChild(); specialItem != null; specialItem = specialItem.getNext()) {

                                String specialType = specialItem.getChildNodeValue("type");

                                XulDataNode mediaItemNode = mediaSubItems.appendChild("item");
                                buildSpecialInfo(specialType, mediaItemNode, specialItem);
                            }
                            mediaSubItems.setAttribute("size", mediaSubItems.size());
                            mediaSubItems.setAttribute("total", intTotalSpecialRows);
                            mediaSubItems.setAttribute("type", "special");
                        }

                        if (videoSubItems != null && videoSubItems.getFirstChild() != null) {
                            XulDataNode mediaSubItems = itemNode.appendChild("sub_items");
                            for (XulDataNode videoItem = videoSubItems.getFirstChild(); videoItem != null; videoItem = videoItem.getNext()) {

                                String videoType = videoItem.getChildNodeValue("type");

                                XulDataNode mediaItemNode = mediaSubItems.appendChild("item");
                                buildMediaInfo(videoType, mediaItemNode, videoItem);
                            }
                            mediaSubItems.setAttribute("size", mediaSubItems.size());
                            mediaSubItems.setAttribute("total", intTotalVideoRows);
                            mediaSubItems.setAttribute("type", "video");
                        }
                    }
                    subItems.setAttribute("size", resultListNode.size());
                    return resultListNode;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                }
                throw new XulPullCollectionException(XulUtils.tryParseInt("101501403"), "get video list failed!");
            }

            // The page arguments are not sent; subItemNum is used as both the video and the
            // special size.
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                XulHttpStack.XulHttpTask xulHttpTask = XulHttpStack.newTask("n39_a_22")
                        .addQuery("nns_media_asset_id", categoryIdObj.assetId)
                        .addQuery("nns_video_size", subItemNum)
                        .addQuery("nns_special_size", subItemNum);

                return xulHttpTask;
            }
        };
        return pullDataCollection;
    }

    /**
     * 获取影片列表
     */
    private XulPullDataCollection fetchVideoItems(XulDataServiceContext ctx, XulClauseInfo clauseInfo, final DataModelUtils.CategoryId categoryIdObj) {
        // Paged video list of one category. DK_PAGE_SIZE sets the page size; a missing or
        // non-numeric value throws NumberFormatException, which is caught and leaves the default
        // of 30.
        int pageSize = 30;
        try {
            pageSize = Integer.valueOf(clauseInfo.getConditionValue(DK_PAGE_SIZE));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        final int finalPageSize = pageSize;
        XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, finalPageSize) {

            // nns_cp_id is joined as in getVideoListByLabelIds, so nodes with ids a and b give
            // "a,b"; the cached CP list is dereferenced directly and must already be present.
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                XulHttpStack.XulHttpTask xulHttpTask = XulHttpStack.newTask("n39_a_15")
                        .addQuery("nns_media_asset_id", categoryIdObj.assetId)
                        .addQuery("nns_category_id", categoryIdObj.categoryId)
                        .addQuery("nns_page_index", curPageIdx)
                        .addQuery("nns_page_size", curPageSize)
                        .addQuery("nns_include_category", clauseInfo.getConditionValue("nns_include_category", "0"));

                XulDataNode cpInfoListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_LIST);
                XulDataNode itemNode = cpInfoListDataNode.getFirstChild();
                String cpIdStr = "";
                for (; itemNode != null; itemNode = itemNode.getNext()) {
                    if (itemNode.getNext() != null) {
                        cpIdStr += itemNode.getChildNodeValue("nns_id") + ",";
                    } else {
                        cpIdStr += itemNode.getChildNodeValue("nns_id");
                    }
                }
                xulHttpTask.addQuery("nns_cp_id", cpIdStr);
                return xulHttpTask;
            }

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode category_list = XulDataNode.build(data);
                    XulDataNode resultListNode = XulDataNode.obtainDataNode("list");

                    // Videos sit under l/il and page control under l/page_ctrl. Without l the
                    // result has just an id and empty sub_items, and paging is not finished here.
                    XulDataNode categoryNodes = category_list.getChildNode("l");
                    XulDataNode resultSubItems = categoryNodes == null ? null : categoryNodes.getChildNode("il");

                    resultListNode.appendChild("id", categoryIdObj.toString());

                    XulDataNode resultItem = resultListNode.appendChild("sub_items");

                    //填充分类节点信息的数据
                    if (categoryNodes != null) {

                        XulDataNode pageInfo = categoryNodes.getChildNode("page_ctrl");
                        resultListNode.setAttribute("total", pageInfo.getChildNodeValue("total_rows"));
                        int curPages = XulUtils.tryParseInt(pageInfo.getChildNodeValue("cur_page"));
                        int countPages = XulUtils.tryParseInt(pageInfo.getChildNodeValue("total_page"));
                        resultItem.setAttribute("page_size", String.valueOf(finalPageSize));
                        resultItem.setAttribute("cur_page", pageInfo.getChildNodeValue("cur_page"));
                        resultItem.setAttribute("total_page", pageInfo.getChildNodeValue("total_page"));
                        resultItem.setAttribute("total_rows", pageInfo.getChildNodeValue("total_rows"));
                        // When cur_page reaches total_page, for example 2 of 2, finishPullData
                        // stops further pages.
                        if (curPages >= countPages) {
                            finishPullData();
                        }
                    }

                    for (XulDataNode videoNode = resultSubItems == null ? null : resultSubItems.getFirstChild(); videoNode != null; videoNode = videoNode.getNext()) {
                        XulDataNode videoItem = resultItem.appendChild("item");

                        String videosId = videoNode.getChildNodeValue("id");
                        String name = videoNode.getChildNodeValue("name");//影片名称
                        String desc = videoNode.getChildNodeValue("info");//影片描述
                        String userScore = videoNode.getChildNodeValue("score");//影片评分
                        String cpId = videoNode.getChildNodeValue("cp_id");//CP编号

                        videoItem.appendChild("name", name);
                        videoItem.appendChild("desc", desc);
                        videoItem.appendChild("cp_id", cpId);
                        XulDataNode videoNode_argList = videoNode.getChildNode("arg_list");
                        XulDataNode tags = videoItem.appendChild("tags");
                        DataModelUtils.addNotEmptyTag(tags, null, "score", userScore);
                        if (videoNode_argList != null) {
                            DataModelUtils.addNotEmptyTag(tags, null, "sort", videoNode_argList.getChildNodeValue("kind"));
                            DataModelUtils.addNotEmptyTag(tags, null, "director", videoNode_argList.getChildNodeValue("video_director"));
                            DataModelUtils.addNotEmptyTag(tags, null, "actor", videoNode_argList.getChildNodeValue("video_actor"));
                        }

                        String img_normal = videoNode.getChildNodeValue("img_normal");
                        String img_v = videoNode.getChildNodeValue("img_v");
                        String img_h = videoNode.getChildNodeValue("img_h");
                        String img_s = videoNode.getChildNodeValue("img_small");
                        String cornerMarkImg = videoNode.getChildNodeValue("mark_img");
                        String cornerMarkImg_1 = videoNode.getChildNodeValue("corner_mark_img_1");
                        String cornerMarkImg_2 = videoNode.getChildNodeValue("corner_mark_img_2");
                        String cornerMarkImg_3 = videoNode.getChildNodeValue("corner_mark_img_3");
                        String cornerMarkImg_4 = videoNode.getChildNodeValue("corner_mark_img_4");
                        XulDataNode postersNode = videoItem.appendChild("posters");

                        // The main poster prefers img_normal, then vertical, horizontal and small;
                        // the four corner_mark_img_N values map to the corner positions tl, tr, bl
                        // and br.
                        String imgMainStr = DataModelUtils.selectFirstNotEmptyString(img_normal, img_v, img_h, img_s);
                        DataModelUtils.imageListAddItem(postersNode, imgMainStr, "main");
                        DataModelUtils.imageListAddItem(postersNode, img_v, "vertical");
                        DataModelUtils.imageListAddItem(postersNode, img_h, "horizontal");
                        DataModelUtils.imageListAddItem(postersNode, img_s, "small");
                        DataModelUtils.imageListAddItem(postersNode, cornerMarkImg, "corner-mark");
                        DataModelUtils.imageListAddItem(postersNode, cornerMarkImg_1, "corner-mark-tl");
                        DataModelUtils.imageListAddItem(postersNode, cornerMarkImg_2, "corner-mark-tr");
                        DataModelUtils.imageListAddItem(postersNode, cornerMarkImg_3, "corner-mark-bl");
                        DataModelUtils.imageListAddItem(postersNode, cornerMarkImg_4, "corner-mark-br");
                        postersNode.setAttribute("size", postersNode.size());

                        // videoType is "0" for the media id when arg_list is absent; with arg_list
                        // it is replaced by the video_type value.
                        String videoType = "0";
                        if (videoNode_argList != null) {
                            videoType = videoNode_argList.getChildNodeValue("video_type");//视频类型
                            String viewType = videoNode_argList.getChildNodeValue("view_type");//影片制式
                            videoItem.appendChild("video_type", videoType);
                            videoItem.appendChild("view_type", viewType);
                        }

                        if (videoNode_argList != null) {
                            XulDataNode argistNode = XulDataNode.obtainDataNode("arg_list");
                            argistNode.appendChild("video_new_index", videoNode_argList.getChildNodeValue("new_index"));
                            argistNode.appendChild("video_all_index", videoNode_argList.getChildNodeValue("all_index"));
                            videoItem.appendChild(argistNode);
                        }

                        videoItem.appendChild("id", DataModelUtils.buildMediaId(videosId, videoType));
                    }
                    resultItem.setAttribute("size", resultItem.size());
                    return resultListNode;
                } catch (Exception e) {
                    XulLog.e(CatalogsProvider.this.TAG, e);
                }
                throw new XulPullCollectionException(XulUtils.tryParseInt("101501404"), "get more videos failed!");
            }
        };
        return pullDataCollection;
    }

    /**
     * Current program of one channel. startTime and endTime are epoch seconds, as fetchUpdateItem
     * multiplies endTime by 1000, while lastUpdateTime is in milliseconds as compared with
     * XulTime.currentTimeMillis(). A fresh entry holds zeros, which fetchUpdateItem treats as an
     * ended program.
     */
    public class PlaybillInfo {
        public String videoId = "";
        public String name = "";
        public long endTime;
        public long startTime;
        // 最后更新
        public long lastUpdateTime;

        public PlaybillInfo(String videoId) {
            this.videoId = videoId;
        }

        public PlaybillInfo(String videoId, long endTime, long lastUpdateTime) {
            this.videoId = videoId;
            this.endTime = endTime;
            this.lastUpdateTime = lastUpdateTime;
        }

        /**
         * The boxed Long arguments are unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        public PlaybillInfo(String videoId, Long tempendTime, Long lastUpdateTime, String name) {
            this.videoId = videoId;
            this.endTime = tempendTime;
            this.lastUpdateTime = lastUpdateTime;
            this.name = name;
        }

        @Override
        public String toString() {
            return "PlaybillInfo{" +
                    "videoId='" + videoId + '\'' +
                    ", endTime=" + endTime +
                    ", lastUpdateTime=" + lastUpdateTime +
                    ", name='" + name + '\'' +
                    '}';
        }
    }


    /**
     * Value stored in xulServerMap. The context is held through a WeakReference so the value does
     * not keep its own WeakHashMap key reachable.
     */
    class XulDataInfo {
        WeakReference<XulDataServiceContext> ctx;
        XulDataNode dataNode;

        public XulDataInfo(XulDataServiceContext ctx, XulDataNode dataNode) {
            this.ctx = new WeakReference<XulDataServiceContext>(ctx);
            this.dataNode = dataNode;
        }
    }

    /**
     * Registers the channels of a delivered tree for playbill tracking and remembers the context
     * with that tree; a context seen again replaces its entry.
     */
    private void structurePlaybill(XulDataNode dataNode, XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        createPlaybillInfoList(dataNode);
        xulServerMap.put(ctx, new XulDataInfo(ctx, dataNode));
    }

    //分析出mediaId
    private void createPlaybillInfoList(XulDataNode data) {
        // Selects the sub_items typed media, which in the all-channels tree is the flat channel
        // list, and adds an empty PlaybillInfo per channel video id not yet tracked. Entries
        // already present keep their times, so repeated deliveries do not reset refresh state.
        XulQuery.XulQueryContext xulQuerySub_items = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode item = xulQuerySub_items.select(data);
        if (item != null) {
            for (XulDataNode currentNode = item.getChildNode("item"); currentNode != null; currentNode = currentNode.getNext()) {
                String id = DataModelUtils.parseMediaId(currentNode.getChildNodeValue("id")).videoId;
                PlaybillInfo playbillInfo;
                playbillInfo = _playbillInfoList.containsKey(id) ? null : new PlaybillInfo(id);
                if (playbillInfo != null) {
                    _playbillInfoList.put(id, playbillInfo);
                }
            }
        }
    }

    /**
     * Runs on each timer tick. Destroyed contexts are pruned and, if none remain, the timer is
     * stopped; otherwise, unless a request or batch is still outstanding, the ids needing refresh
     * are split into batches and one playbill request is sent per batch.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_CHECK_EXIST_PLAYBILL_REQUEST)
    public void checkExistPlaybillRequest(Object data) {
        XulLog.d(TAG, "checkExistPlaybillRequest");
        // Removing through the iterator lets destroyed contexts be pruned while walking the map
        // without a ConcurrentModificationException.
        for (Iterator<Map.Entry<XulDataServiceContext, XulDataInfo>> iter = xulServerMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<XulDataServiceContext, XulDataInfo> entry = iter.next();
            XulDataServiceContext key = entry.getKey();
            if (key != null && key.isDestroyed()) {
                iter.remove();
            }
        }
        //没有任务了，任务取消
        if (xulServerMap.size() == 0 && messageHelper != null) {
            // With no tracked context left the timer is cancelled; a later all-channels delivery
            // starts a new one through checkExistPlayBillRequest.
            messageHelper.cancel();
            messageHelper = null;
        } else {
            // A new round waits while the previous round still has a request or batch outstanding.
            if (playbillRequest != null || queryIds.size() > 0) {
                return;
            }
            String ids = fetchUpdateItem();
            if (!TextUtils.isEmpty(ids)) {
                String[] id = ids.split(",");
                StringBuffer sb = new StringBuffer("");
                for (int i = 0; id != null && i < id.length; i++) {
                    sb.append(",").append(id[i]);
                    // A batch closes when the index reaches a non-zero multiple of 300 and at the
                    // last id: 700 ids give batches of 301 (indices 0 to 300), 300 and 99.
                    if ((i != 0 && i % 300 == 0) || i == id.length - 1) {
                        if (sb.length() > 0) {
                            queryIds.add(sb.toString().substring(1));
                        }
                        sb = new StringBuffer("");
                    }
                }
                // All batches are in queryIds before the first request goes out, so the list stays
                // non-empty until the last reply is handled.
                for (String mIds : queryIds) {
                    requestPlayBillInfo(mIds);
                }
            }
        }
    }

    /**
     * Returns comma-joined ids of channels needing a playbill refresh: those whose program end
     * time has passed or whose last update is more than 5 minutes old. With now at 1000000 s, an
     * entry ending at 1000300 s and updated 2 minutes ago is skipped, while one ending at 999000 s
     * is included. Fresh entries have endTime 0, which is in the past, so they are included.
     */
    private String fetchUpdateItem() {
        StringBuilder ids = new StringBuilder();
        if (_playbillInfoList != null) {
            int count = 0;

            long nowTime = XulTime.currentTimeMillis();
            _now.setTimeInMillis(nowTime);
            _now.setTimeZone(XulTime.getTimeZone());
            PlaybillInfo playbillInfo;
            for (Iterator<Map.Entry<String, PlaybillInfo>> itr = _playbillInfoList.entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry<String, PlaybillInfo> entry = itr.next();
                playbillInfo = entry.getValue();
                    _tmpDate.setTimeInMillis(playbillInfo.endTime * 1000);
                    _tmpDate.setTimeZone(XulTime.getTimeZone());
                //节目未结束且五分钟内已更新过的跳过
                if (!_tmpDate.before(_now) && nowTime - playbillInfo.lastUpdateTime <= 5 * 60 * 1000) {
                    continue;
                }
                String mediaId = playbillInfo.videoId;
                XulLog.d("dsminfo", "analyze --info" + playbillInfo + ";" + "_tmpDate:" + _tmpDate.getTime());
                if (!TextUtils.isEmpty(mediaId)) {
                    ids.append("," + mediaId);
                }
                count++;
            }
            XulLog.d("dsminfo", "fetchUpdateItem size:" + count + ";" + _playbillInfoList.size());
        }
        // Every id was appended with a leading comma, so the first character is dropped; no ids
        // gives an empty string.
        String result = ids.length() > 1 ? ids.substring(1) : "";
        return result;
    }

    /**
     * Stores the programs of one replied batch, then fills defaults for ids in the batch that got
     * none. The batch leaves queryIds before parsing, so even a failed parse counts it as done,
     * and once the last batch finishes EVENT_UPDATE_PLAYBILL_INFO is sent. The method is
     * synchronized, so replies update queryIds and the map one at a time.
     */
    private synchronized void onRequestPlayBillInfoFinished(String invalidIds, XulDataNode channelInfo) {
        XulLog.d("dsminfo", "onRequestPlayBillInfoFinished--->" + invalidIds);

        queryIds.remove(invalidIds);
        try {
            XulDataNode l = channelInfo.getChildNode("l", "il");
            /**节目信息有多个*/
            XulDataNode programNode = l.getFirstChild();
            // day and begin_time are concatenated and parsed as yyyyMMddHHmmss in the time zone
            // from XulTime.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(XulTime.getTimeZone());
            String mediaId;

            String beginDate, name;
            long tempBeginTime;
            long currentUpdateTime = XulTime.currentTimeMillis();
            int count = 0;
            while (programNode != null) {
                name = programNode.getAttributeValue("name");
                XulDataNode argList = programNode.getChildNode("arg_list");
                beginDate = argList.getAttributeValue("day");
                String beginTime = argList.getAttributeValue("begin_time");
                mediaId = argList.getAttributeValue("video_id");
                int duration = XulUtils.tryParseInt(argList.getAttributeValue("time_len"), 0);
                String endTime;
                Date date = format.parse(beginDate + beginTime);
                // Milliseconds are rounded to the nearest second (1999 ms becomes 2 s), and the
                // end is the begin plus time_len taken as seconds: a begin of 1000 s with time_len
                // 1800 ends at 2800 s; a missing time_len gives 0.
                tempBeginTime = (date.getTime() + 500) / 1000;
                endTime = String.valueOf(duration + tempBeginTime);

                PlaybillInfo playbillInfo = new PlaybillInfo(mediaId);
                playbillInfo.lastUpdateTime = currentUpdateTime;
                playbillInfo.startTime = tempBeginTime;
                playbillInfo.endTime = XulUtils.tryParseLong(endTime);
                playbillInfo.name = name;
                // Entries are replaced by video id, so when a reply holds several programs for one
                // channel the last one listed is kept.
                _playbillInfoList.put(mediaId, playbillInfo);
                XulLog.d("dsminfo", "onRequestPlayBillInfoFinished--->" + playbillInfo);
                programNode = programNode.getNext();
                count++;
            }
            // Reached only when the whole reply parsed; an exception partway skips these defaults.
            verifyUpdateBill(invalidIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (queryIds.size() == 0) {
            XulLog.d("dsminfo", "---onRequestPlayBillInfoFinished---");
            notifyEvent(CommonMessage.EVENT_UPDATE_PLAYBILL_INFO);
        }
    }

    /**
     * Sends one playbill request for a comma-joined id batch and parses the JSON reply; the batch
     * is finished in both the success and the failure branch.
     */
    private XulHttpStack.XulHttpTask requestPlayBillInfo(String invalidIds) {
        playbillRequest = XulHttpStack.newTask("n39_a_18");
        playbillRequest.addQuery("nns_video_ids", invalidIds);
        return playbillRequest.get(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                try {
                    XulDataNode channelInfo = XulDataNode.buildFromJson(response.data);
                    // If building the node throws, the batch is still finished with no data so
                    // it leaves queryIds. checkExistPlaybillRequest starts no new round while
                    // queryIds is non-empty.
                    onRequestPlayBillInfoFinished(invalidIds, channelInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestPlayBillInfoFinished(invalidIds, null);
                }
                // Cleared after the batch is finished, so a later tick may start a new round once
                // queryIds is empty as well.
                playbillRequest = null;
                return 0;
            }

        });
    }

    /**
     * For ids of a finished batch that still lack data, sets endTime to the current second and
     * lastUpdateTime to now. The end is then in the past by the next 60-second tick, so
     * fetchUpdateItem selects the id again on that tick.
     */
    private void verifyUpdateBill(String invalidIds) {
        long currentTime = XulTime.currentTimeMillis();
        String[] id = invalidIds.split(",");
        PlaybillInfo tmpInfo;
        for (int i = 0; i < id.length; ++i) {
            tmpInfo = _playbillInfoList.get(id[i]);
            if (tmpInfo != null) {
                if (tmpInfo.endTime > 0 && tmpInfo.lastUpdateTime <= 0) {
                }
                if (tmpInfo.endTime <= 0) {
                    tmpInfo.endTime = currentTime / 1000;
                }
                if (tmpInfo.lastUpdateTime <= 0) {
                    tmpInfo.lastUpdateTime = currentTime;
                }

            }

        }
    }
}
