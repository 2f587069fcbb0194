/*
 * Turns an XML catalogue of UI entries into XulDataNode lists and stores them in
 * ProviderCacheManager under one cache key per section. The catalogue comes either from a bundled
 * asset or from the "n36_a_1" HTTP task. prepareN36Data walks the top-level nodes by their id
 * attribute and hands each one to the paged or flat list builder. Both builders reshape every
 * entry through appendMetaDataToList, and sections that open templates also cache the template
 * instance pages they point to. An instance registers with XulMessageCenter, so the repeating
 * message from startRefreshMainPageTask re-fetches the catalogue and then posts a main-page
 * refresh; unregister detaches it.
 */
package com.dalnorix.aaa.app.helper;

import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;

public class UIDataHandlerHelper{
    private static final String TAG = UIDataHandlerHelper.class.getSimpleName();
    /**
     * Refresh period in milliseconds: 1000 * 60 * 60 = 3,600,000, one hour. It is static, so every
     * instance shares it, and it is read only when startRefreshMainPageTask builds its message.
     */
    private static long MAIN_PAGE_REFRESH_TIME = 1000 * 60 * 60;
    /**
     * Per instance: the first refresh message this instance receives is dropped, and only later
     * deliveries start a network fetch.
     */
    private boolean skipFirstMessage = true;

    public UIDataHandlerHelper() {
        try {
            // Registration is what routes refresh messages to the @XulSubscriber method below. A
            // failure is only printed, which leaves the instance unregistered and its timer-driven
            // refresh inactive.
            XulMessageCenter.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The period can only grow. With 3,600,000 set, a call with 600,000 is ignored and a call with
     * 7,200,000 is kept. Messages already posted keep the interval they were built with.
     */
    public static void setRefreshInterval(long interval) {
        if (interval >= MAIN_PAGE_REFRESH_TIME) {
            MAIN_PAGE_REFRESH_TIME = interval;
        }
    }

    /**
     * Posts a message that repeats Integer.MAX_VALUE times at the current period. Each call posts
     * another such message.
     */
    public void startRefreshMainPageTask() {
        // 4119: refresh N36 data event
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_REFRESH_N36_DATA)
                .setInterval(MAIN_PAGE_REFRESH_TIME)
                .setRepeat(Integer.MAX_VALUE)
                .post();
    }

    /**
     * Fills the caches from the packaged catalogue without any network access. prepareN36Data
     * catches its own exceptions, so the stream is always closed after a successful open; a
     * missing asset ends up in the IOException branch.
     */
    public void refreshDefaultMainPage() {
        try {
            InputStream inputStream = App.getAppContext().getAssets().open("api/n36_a_1_ZS.xml");
            if (inputStream != null) {
                prepareN36Data(inputStream);
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag literal must match the tag that startRefreshMainPageTask posts, or the repeating
     * message never reaches this method.
     */
    @XulSubscriber(tag=4119)
    private void refreshMainPage(Object object) {
        XulLog.d(TAG, "CommonMessage.EVENT_REFRESH_N36_DATA" + " refrtime = " + MAIN_PAGE_REFRESH_TIME);
        if (skipFirstMessage) {
            skipFirstMessage = false;
            return;
        }
        // Fetches the same catalogue from the network. The caches are refilled and the UI refresh
        // is posted only inside the response handler, after the parse has run.
        XulHttpStack.newTask("n36_a_1")
                .get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A null body marks the response with code -1; nothing is cached and no
                        // refresh is posted.
                        if (response.data == null) {
                            response.code = -1;
                        } else {
                            UIDataHandlerHelper.prepareN36Data(response.data);
                            // 7340087: refresh main page UI event
                            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH).post();
                        }
                        return 0;
                    }
                });
    }

    /**
     * Dispatch by section id: recom_1.0 becomes a paged list, and menu_1.0 a flat list with an
     * index on each item; both are also scanned for template links. The other listed ids become
     * flat lists under their own cache keys. Unknown ids are cached as the raw node under a key
     * joined from DP_RECOMMENDATION and the id.
     */
    public static void prepareN36Data(InputStream inputStream) {
        try {
            XulDataNode n36Data = XulDataNode.build(inputStream);
            // get each ui action meta data
            XulDataNode metaData = n36Data.getFirstChild();
            while (metaData != null) {
                String id = metaData.getAttributeValue("id");
                if ("recom_1.0".equals(id)) {
                    prepareUiActionMetaDataPagedList(metaData, TestProvider.CACHE_RECOMMENDATION_MAIN_PAGE);
                    prepareVodTemplateData(metaData, n36Data);
                } else if ("menu_1.0".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_SETTINGS_MAIN_PAGE_MENU);
                    prepareVodTemplateData(metaData, n36Data);
                } else if ("4.0tool".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_SETTINGS_MAIN_PAGE_TOOLS);
                } else if ("iqy_top_charts".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_IQY_TOP_CHART);
                } else if ("mgtv_top_charts".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_MGTV_TOP_CHART);
                } else if ("user_1.0".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_USERCENTER_PAGE_MENU);
                } else if ("menu_th_1.0".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_TH_MAIN_PAGE_FUNCTION);
                } else if ("old_machine_1.0".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_MAIN_MENU_FOR_OLD);
                } else if ("4.0search".equals(id)) {
                    prepareUiActionMetaDataList(metaData, TestProvider.CACHE_MAIN_MENU_CLASSIFY);
                } else {
                    String cacheKey = XulUtils.join(",", TestProvider.DP_RECOMMENDATION, id);
                    ProviderCacheManager.cacheObject(cacheKey, metaData);
                }
                metaData = metaData.getNext();
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    /**
     * Keeps the two-level structure: each child of metaData becomes one "page" under "page_list",
     * holding its entries reshaped by appendMetaDataToList. A child with no entries still yields
     * an empty "page", so page positions stay aligned with the source.
     */
    public static void prepareUiActionMetaDataPagedList(XulDataNode metaData, String listCacheId) {
        XulDataNode pageData = metaData.getFirstChild();
        XulDataNode recomItemPageList = XulDataNode.obtainDataNode("page_list");
        XulDataNode itemData;
        while (pageData != null) {
            itemData = pageData.getFirstChild();
            XulDataNode recomItemPage = recomItemPageList.appendChild("page");
            while (itemData != null) {
                appendMetaDataToList(itemData, recomItemPage);
                itemData = itemData.getNext();
            }
            pageData = pageData.getNext();
        }
        ProviderCacheManager.cacheObject(listCacheId, recomItemPageList);
    }

    /**
     * Reads the ext_info at the path page/item/action/ext_info and builds a media id from video_id
     * and video_type. It returns "" when that path or video_id is missing. A missing type defaults
     * to "1" here, whereas appendMetaDataToList defaults it to "0".
     */
    private static String findLiveMediaId(XulDataNode data) {
        String cacheId;
        XulDataNode subItems = data.getChildNode("page", "item", "action", "ext_info");
        if (subItems == null) {
            XulLog.e(TAG, "recommendations subItems null");
            cacheId = "";
        } else {
            String videoId = subItems.getChildNodeValue("video_id");
            if (TextUtils.isEmpty(videoId)) {
                XulLog.e(TAG, "recommendations videoId null");
                cacheId = "";
            } else {
                String videoType = subItems.getChildNodeValue("video_type");
                if (TextUtils.isEmpty(videoType)) {
                    videoType = "1";
                    XulLog.e(TAG, "recommendations videoType null");
                }
                XulLog.d(TAG, "videoType:" + videoType + "::" + videoId);
                cacheId = DataModelUtils.buildMediaId(videoId, videoType);
            }
        }
        return cacheId;
    }

    /**
     * Flattens every page into one "list", ordered page by page and then entry by entry.
     */
    public static void prepareUiActionMetaDataList(XulDataNode metaData, String listCacheId) {
        XulDataNode pageData;
        XulDataNode itemData;
        pageData = metaData.getFirstChild();
        XulDataNode menuList = XulDataNode.obtainDataNode("list");
        while (pageData != null) {
            itemData = pageData.getFirstChild();
            while (itemData != null) {
                appendMetaDataToList(itemData, menuList);
                itemData = itemData.getNext();
            }
            pageData = pageData.getNext();
        }
        // Only the main-page menu gets numbering: a 1-based "index" child per item in list order,
        // so three items receive 1, 2 and 3.
        if (TestProvider.CACHE_SETTINGS_MAIN_PAGE_MENU.equals(listCacheId)) {
            XulDataNode item = menuList.getFirstChild();
            int index = 1;
            while (item != null) {
                item.appendChild("index", String.valueOf(index));
                item = item.getNext();
                index++;
            }
        }
        ProviderCacheManager.cacheObject(listCacheId, menuList);
    }

    /**
     * Looks at every entry of every page of a section for the m_open_template_data action and
     * caches the template instance named by its arg_list. Entries that lack either id are skipped
     * by prepareVodDataByTemplateId.
     */
    private static void prepareVodTemplateData(XulDataNode menuData, XulDataNode n36Data) {
        if (menuData == null || n36Data == null) {
            return;
        }
        XulDataNode itemData;
        itemData = menuData.getFirstChild();
        while (itemData != null) {
            XulDataNode page = itemData.getFirstChild();
            while (page != null) {
                String action = page.getChildNodeValue("action");
                if ("m_open_template_data".equals(action)) {
                    XulDataNode argList = page.getChildNode("arg_list");
                    String templatId = findTemplatId(argList);
                    String templatInstanceId = findTemplatInstanceId(argList);
                    prepareVodDataByTemplateId(n36Data, templatId, templatInstanceId);
                }
                page = page.getNext();
            }
            itemData = itemData.getNext();
        }

    }

    /**
     * Searches the whole document, not just the section, for a top-level node whose id equals
     * templatId, then for its child whose id equals templatInstanceId. Each match appends one
     * "page" to a single shared page_list and caches the list again, so duplicate matches add
     * pages under the same key.
     */
    private static void prepareVodDataByTemplateId(XulDataNode n36Data, String templatId, String templatInstanceId) {

        if (TextUtils.isEmpty(templatId) || TextUtils.isEmpty(templatInstanceId)) {
            return;
        }
        XulDataNode metaData = n36Data.getFirstChild();
        XulDataNode videoItemPageList = XulDataNode.obtainDataNode("page_list");
        XulDataNode itemData;
        while (metaData != null) {
            String id = metaData.getAttributeValue("id");

            if (templatId.equals(id)) {
                XulDataNode instancePage = metaData.getFirstChild();
                while (instancePage != null) {
                    if (templatInstanceId.equals(instancePage.getAttributeValue("id"))) {
                        itemData = instancePage.getFirstChild();
                        XulDataNode recomItemPage = videoItemPageList.appendChild("page");
                        while (itemData != null) {
                            appendMetaDataToList(itemData, recomItemPage);
                            itemData = itemData.getNext();
                        }
                        // The key suffix is the same buildTemplateDataId value that
                        // appendMetaDataToList stores as templateDataId, which is how a menu entry
                        // finds its cached pages.
                        ProviderCacheManager.cacheObject(TestProvider.CACHE_TEMPLATE_PREFIX + DataModelUtils.buildTemplateDataId(templatId, templatInstanceId), videoItemPageList);
                    }
                    instancePage = instancePage.getNext();
                }
            }
            metaData = metaData.getNext();
        }
    }

    /**
     * Returns the v of the first arg whose k is template_id. It returns null when argList is null
     * or no arg has that key, and the caller then skips the entry.
     */
    private static String findTemplatId(XulDataNode argList) {
        if (argList != null) {
            XulDataNode argItem = argList.getFirstChild();
            while (argItem != null) {
                String key = argItem.getChildNodeValue("k");
                if ("template_id".equals(key)) {
                    return argItem.getChildNodeValue("v");
                }
                argItem = argItem.getNext();
            }
        }
        return null;
    }

    /**
     * Same scan as findTemplatId, but for the key template_instance_id.
     */
    private static String findTemplatInstanceId(XulDataNode argList) {
        if (argList != null) {
            XulDataNode argItem = argList.getFirstChild();
            while (argItem != null) {
                String key = argItem.getChildNodeValue("k");
                if ("template_instance_id".equals(key)) {
                    return argItem.getChildNodeValue("v");
                }
                argItem = argItem.getNext();
            }
        }
        return null;
    }

    /**
     * Builds one UI item under list: name, desc taken from watch_focus, an action node and two
     * images tagged normal and focused. The action and images nodes are added even when the source
     * lacks the action or the image attributes. When arg_list exists, its k/v pairs are copied
     * into ext_info, and then exactly one derived id is added: mediaId when video_id is set,
     * otherwise specialId, otherwise categoryId.
     */
    public static void appendMetaDataToList(XulDataNode itemData, XulDataNode list) {
        String name = itemData.getAttributeValue("name");
        String actionValue = itemData.getChildNodeValue("action");
        XulDataNode uiItem = list.appendChild("item");
        uiItem.appendChild("name", name);
        String watchFocus = itemData.getAttributeValue("watch_focus");
        uiItem.appendChild("desc", watchFocus);

        XulDataNode uiAction = uiItem.appendChild("action");
        if (actionValue != null) {
            uiAction.appendChild("act", actionValue);
            XulDataNode argList = itemData.getChildNode("arg_list");
            if (argList != null) {
                XulDataNode extInfo = uiAction.appendChild("ext_info");
                XulDataNode argNode = argList.getFirstChild();
                while (argNode != null) {
                    XulDataNode k = argNode.getChildNode("k");
                    XulDataNode v = argNode.getChildNode("v");
                    // Keys keep their source names, so the lookups below such as video_id and
                    // template_id read these copied pairs.
                    extInfo.appendChild(k.getValue(), v.getValue());
                    argNode = argNode.getNext();
                }

                String videoId = extInfo.getChildNodeValue("video_id");
                String specialId = extInfo.getChildNodeValue("special_id");
                if (!TextUtils.isEmpty(videoId)) {
                    String videoType = extInfo.getChildNodeValue("video_type");
                    String videoIndex = extInfo.getChildNodeValue("video_index");
                    // The type defaults to "0", and the index becomes "0" when it is missing or
                    // the type is "1". For example, type 1 with index 5 gives index 0, and type 2
                    // with no index also gives 0.
                    if (TextUtils.isEmpty(videoType)) {
                        videoType = "0";
                    }
                    if (TextUtils.isEmpty(videoIndex) || videoType.equals("1")) {
                        videoIndex = "0";
                    }
                    extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(videoId, videoType, videoIndex));
                } else if(!TextUtils.isEmpty(specialId)) {
                    extInfo.appendChild("specialId", specialId);
                } else {
                    String assetId = extInfo.getChildNodeValue("media_asset_id");
                    String categoryId = extInfo.getChildNodeValue("category_id");

                    // The action picks the category type: m_open_playbill_page gives playback,
                    // m_open_tstv_page and m_collect_channel give live, and any other action gives
                    // vod.
                    String categoryType = "vod";
                    if ("m_open_playbill_page".equals(actionValue)) {
                        categoryType = "playback";
                    } else if ("m_open_tstv_page".equals(actionValue) || "m_collect_channel".equals(actionValue)) {
                        categoryType = "live";
                    }
                    extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(assetId, categoryId, categoryType));
                }

                String templateId = extInfo.getChildNodeValue("template_id");
                // Added alongside whichever id was derived above, whenever template_id is
                // non-empty. template_instance_id may be missing here, while the cache builder
                // needs both ids.
                if (!TextUtils.isEmpty(templateId)) {
                    extInfo.appendChild("templateDataId", DataModelUtils.buildTemplateDataId(extInfo.getChildNodeValue("template_id"), extInfo.getChildNodeValue("template_instance_id")));
                }
            }
        }
        XulDataNode uiImages = uiItem.appendChild("images");
        String imgDefault = itemData.getAttributeValue("img_default");
        String imgFocus = itemData.getAttributeValue("img_focus");
        uiImages.appendChild("image", imgDefault).setAttribute("type", "normal");
        uiImages.appendChild("image", imgFocus).setAttribute("type", "focused");
    }

    /**
     * Detaches this instance from the message center, so later refresh messages no longer invoke
     * refreshMainPage on it.
     */
    public void unregister() {
        XulMessageCenter.getDefault().unregister(this);
    }

    /**
     * Queries DP_CATALOGS for the given media id with the all-items filter and the persisted
     * default channel asset id. It then filters a clone of the result and persists it under
     * channel_and_class.
     */
    private static void preloadChannelList(String _initialMediaId){
        XulDataService xulDataService = XulDataService.obtainDataService();
        XulDataService.QueryClause queryCatalogs = xulDataService.query(TestProvider.DP_CATALOGS);
        queryCatalogs.where(TestProvider.DK_MEDIA_ID)
                .is(_initialMediaId);
        queryCatalogs.where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_ALL);
        queryCatalogs.where(TestProvider.DK_DEFAULT_CHANNEL_ASSET_ID)
                .is(ProviderCacheManager.loadPersistentString("terminal_default_channel_asset_id"));
        queryCatalogs.exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                XulLog.d("playVideo", "getChannelSuccess");
                XulDataNode xulDataNode = filterChannel(data.makeClone());
                if (xulDataNode != null) {
                    ProviderCacheManager.persistentXulDataNode("channel_and_class", xulDataNode);
                }
            }
        });
    }

    /**
     * Edits data in place and returns it. In the media list, each child without a live multicast
     * URL is removed, and the rest lose their time-shift corner markers. Each category's sub_items
     * gets the same treatment, and a category left with no items is removed.
     */
    private static XulDataNode filterChannel(XulDataNode data) {
        XulQuery.XulQueryContext queryMedia = XulQuery.compile("sub_items", "[type=media]");
        XulDataNode mediaNode = queryMedia.select(data);
        if (mediaNode != null) {
            XulLog.i(TAG, "media size = " + mediaNode.size());
            // The next sibling is read before any removal, so removing the current child does not
            // cut the walk short.
            for (XulDataNode child = mediaNode.getFirstChild(), next; child != null; child = next) {
                next = child.getNext();
                String url = handleChannel(child);
                if (TextUtils.isEmpty(url)) {
                    mediaNode.removeChild(child);
                } else {
                    handleTimeShift(child);
                    XulLog.i(TAG, "media url = " + url);
                }
            }
            XulLog.i(TAG, "filtered media size = " + mediaNode.size());
        }
        XulQuery.XulQueryContext queryCategory = XulQuery.compile("sub_items", "[type=category]");
        XulDataNode categoryNode = queryCategory.select(data);
        if (categoryNode != null) {
            XulLog.i(TAG, "category size = " + categoryNode.size());
            // The walk starts at the first child named item and then follows siblings whatever
            // their name.
            for (XulDataNode child = categoryNode.getChildNode("item"), next; child != null; child = next) {
                next = child.getNext();
                XulLog.i(TAG, "category " + child.getChildNodeValue("id") + " size = " + categoryNode.size());
                XulDataNode media = child.getChildNode("sub_items");
                for (XulDataNode item = media.getFirstChild(), nextItem; item != null; item = nextItem) {
                    nextItem = item.getNext();
                    String url = handleChannel(item);
                    if (TextUtils.isEmpty(url)) {
                        media.removeChild(item);
                    } else {
                        handleTimeShift(item);
                        XulLog.i(TAG, "media url = " + url);
                    }
                }
                XulLog.i(TAG, "filtered category " + child.getChildNodeValue("id") + " size = " + categoryNode.size());
                if (media.size() == 0) {
                    categoryNode.removeChild(child);
                }
            }
            XulLog.i(TAG, "filtered category size = " + categoryNode.size());
        }
        return data;
    }

    /**
     * Removes time_shift_corner from each playlist entry; a node with no playlist is left
     * unchanged.
     */
    private static void handleTimeShift(XulDataNode xulDataNode) {
        XulDataNode playList = xulDataNode.getChildNode("playlist");
        if (playList != null) {
            for (XulDataNode item = playList.getFirstChild(); item != null; item = item.getNext()) {
                XulDataNode node = item.getChildNode("time_shift_corner");
                if (node != null) {
                    item.removeChild(node);
                }
            }
        }
    }

    /**
     * A channel counts as playable only when its parsed id carries a live multicast URL;
     * filterChannel drops the node when this is empty.
     */
    private static String handleChannel(XulDataNode node) {
        DataModelUtils.MediaId id = DataModelUtils.parseMediaId(node.getChildNodeValue("id"));
        return id.liveMutlicastUrl;
    }
}
