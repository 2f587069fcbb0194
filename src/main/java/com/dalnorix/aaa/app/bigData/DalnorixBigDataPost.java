/*
 * Bridges app-side reporting calls, each carrying a XulDataNode of named child values, into the
 * STCBigData analytics SDK. initSDK gives the SDK a callback object that reads user and device
 * fields on demand, and reportUrl sets where the SDK sends its data. Page lifecycle calls are
 * matched to SDK page objects by the node's "address" value through stcPageMap. Playback calls all
 * go to the single play action held in stcPlayAction, so playActionCreate has to run before any of
 * them. Page and play parameters come from the BigDataCollector given to setCollector at the
 * moment the SDK asks for them, while event, error and startup reports are built from the node and
 * sent at once.
 */
package com.dalnorix.aaa.app.bigData;

import android.os.Build;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.ABInfo;
import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.PageEventValue;
import com.dalnorix.data.acquisition.beanExternal.PageParams;
import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.beanExternal.type.VideoType;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;
import java.util.Map;

public class DalnorixBigDataPost implements BigDataPost {
    private static final String TAG = DalnorixBigDataPost.class.getSimpleName();
    /**
     * The one play action shared by startApi through close. Each playActionCreate call replaces
     * it, and it stays null until the first such call.
     */
    ISTCPlayAction stcPlayAction;

    //pageDestroy时需要移除
    HashMap<String, ISTCPage> stcPageMap = new HashMap<>();

    /**
     * Initializes the SDK only for a non-null node; a null node skips init, lifecycle and config
     * alike. The anonymous IInitData keeps a reference to node and reads its child values inside
     * each getter rather than copying them up front.
     */
    @Override
    public void initSDK(final XulDataNode node) {
        if (node != null) {
            STCBigData.init(App.getAppContext(), new IInitData() {//sdk初始化需要的数据
                @Override
                public String getUserId() {
                    // Passed through nullToString, so a missing, empty, "null" or "NULL" user_id
                    // is reported as "".
                    return nullToString(node.getChildNodeValue("user_id"));
                }

                @Override
                public String getApkVersion() {
                    return AppVersion.getVersion();
                }

                @Override
                public String getSpId() {
                    // Unlike the other node fields, an empty sp_id falls back to the fixed "aaa"
                    // instead of "". A literal "null" is not empty, so TextUtils.isEmpty lets it
                    // through and "null" is returned unchanged.
                    String spId = node.getChildNodeValue("sp_id");
                    if (TextUtils.isEmpty(spId)) {
                        spId = "aaa";
                    }
                    return spId;
                }

                @Override
                public String getDeviceId() {
                    return DeviceInfo.getDeviceId();
                }

                @Override
                public String getMacId() {
                    return DeviceInfo.getMac();
                }

                @Override
                public ClientType getClientType() {
                    return ClientType.STB;
                }

                @Override
                public String getSystemVersion() {
                    return Build.VERSION.RELEASE;
                }

                @Override
                public String getSystemName() {
                    return "Android";
                }

                @Override
                public String getNetWorkType() {
                    // The network state is looked up on every call, so it reflects the connection
                    // at the time the SDK asks.
                    return NetTools.getNetState(App.getAppContext()).getValue();
                }

                @Override
                public String getRegionCode() {
                    // Region, latitude and longitude stay raw strings from the node, blanked by
                    // nullToString when missing; nothing here parses them as numbers.
                    return nullToString(node.getChildNodeValue("region_code"));
                }

                @Override
                public String getLatitude() {
                    return nullToString(node.getChildNodeValue("latitude"));
                }

                @Override
                public String getLongitude() {
                    return nullToString(node.getChildNodeValue("longitude"));
                }

                @Override
                public String getPlatformId() {
                    return "nmggd";
                }

                @Override
                public Map<String, Object> getExtInfo() {
                    return null;
                }

            });
            // Runs only after STCBigData.init inside the same null check, attaching the lifecycle
            // singleton to the freshly initialized SDK.
            STCBigData.setAppLifecycle(DalnorixBigdataLifeCycle.getInstance());

            // Debug mode is set with a constant true, and the heartbeat is configured to close
            // while the app is in the background.
            STCBigDataConfig.setDebug(true);
            STCBigDataConfig.setHeartCloseWhenBackground(true);
        }

    }

    @Override
    public void reportUrl(XulDataNode node) {
        if (node != null) {
            // report_url is not passed through nullToString, so setReportUrl receives exactly what
            // getChildNodeValue returned.
            String url = node.getChildNodeValue("report_url");
            STCBigData.setReportUrl(url);
        }
    }

    /**
     * Creates an SDK page for the node and records it under the node's address so that the later
     * ready, loaded and leave calls can find it.
     */
    @Override
    public void pageCreate(final XulDataNode node) {
        if (node != null) {
            //根据address区分每个Page
            final String address = node.getChildNodeValue("address");
            XulLog.d(TAG, "pageCreate address:" + address);
            // A new SDK page is created on every call, even when the address is already in
            // stcPageMap.
            ISTCPage stcPage = STCBigData.pageCreate(new IPageData() {

                @Override
                public PageParams getPageParams() {
                    //设置页面数据
                    PageEventValue eventValue = createPageData(collector.getData2Report(address, "page"));
                    // page_id fills both of the first two PageParams arguments and is not
                    // normalized. eventValue is null when the collector returns no node.
                    PageParams pageParams = new PageParams(node.getChildNodeValue("page_id"), node.getChildNodeValue("page_id"), eventValue);
                    XulLog.d(TAG, "pageCreate address" + address + " params:" + pageParams);
                    return pageParams;
                }
            });
            // With a duplicate address, the earlier page stays mapped. For example, two pageCreate
            // calls for "detail" with no pageDestroy between them leave the second page unstored,
            // and pageReady for "detail" reaches the first.
            if(!stcPageMap.containsKey(address)){
                stcPageMap.put(address,stcPage);
            }
        }
    }

    /**
     * Returns null for a null node. Otherwise it builds the event value from page_type and copies
     * the listed fields by the same key names.
     */
    private PageEventValue createPageData(XulDataNode dataNode) {
        PageEventValue pageEventValue = null;
        if (dataNode != null) {
            // page_type and both A/B test values are passed raw, while every field set below goes
            // through nullToString.
            pageEventValue = new PageEventValue(dataNode.getChildNodeValue("page_type"));
            pageEventValue.ab_info = new ABInfo(dataNode.getChildNodeValue("test_item_id"), dataNode.getChildNodeValue("test_item_tag"));
            pageEventValue.asset_id = nullToString(dataNode.getChildNodeValue("asset_id"));
            pageEventValue.auth_state = nullToString(dataNode.getChildNodeValue("auth_state"));
            pageEventValue.category_id = nullToString(dataNode.getChildNodeValue("category_id"));
            pageEventValue.episode_id = nullToString(dataNode.getChildNodeValue("episode_id"));
            pageEventValue.media_id = nullToString(dataNode.getChildNodeValue("media_id"));
            pageEventValue.video_id = nullToString(dataNode.getChildNodeValue("video_id"));
            pageEventValue.video_name = nullToString(dataNode.getChildNodeValue("video_name"));
            pageEventValue.recommend_code = nullToString(dataNode.getChildNodeValue("recommend_code"));
            pageEventValue.product_id = nullToString(dataNode.getChildNodeValue("product_id"));
            pageEventValue.product_name = nullToString(dataNode.getChildNodeValue("product_name"));
            pageEventValue.special_id = nullToString(dataNode.getChildNodeValue("special_id"));
            pageEventValue.special_name = nullToString(dataNode.getChildNodeValue("special_name"));
        }
        return pageEventValue;
    }

    @Override
    public void pageReady(final XulDataNode node) {
        if (node != null) {
            final String address = node.getChildNodeValue("address");
            // Same lookup as pageLoaded and pageLeave: an address with no entry, for example one
            // never created or already destroyed, does nothing and logs nothing.
            ISTCPage stcPage = stcPageMap.get(address);
            if (stcPage != null) {
                stcPage.pageReady();
                XulLog.d(TAG, "pageReady address:" + address);
            }
        }
    }

    @Override
    public void pageLoaded(XulDataNode node) {
        if (node != null) {
            final String address = node.getChildNodeValue("address");
            ISTCPage stcPage = stcPageMap.get(address);
            if (stcPage != null) {
                stcPage.pageLoaded();
                XulLog.d(TAG, "pageLoaded address:" + address);
            }
        }
    }

    @Override
    public void pageLeave(XulDataNode node) {
        if (node != null) {
            final String address = node.getChildNodeValue("address");
            ISTCPage stcPage = stcPageMap.get(address);
            if (stcPage != null) {
                stcPage.pageLeave();
                XulLog.d(TAG, "pageLeave address:" + address);
            }
        }
    }

    @Override
    public void pageDestroy(XulDataNode node) {
        if (node != null) {
            String address = node.getChildNodeValue("address");
            // Only drops the map entry and calls nothing on the page object. Afterwards ready,
            // loaded and leave calls for this address are ignored until a new pageCreate.
            if(stcPageMap.containsKey(address)){
                stcPageMap.remove(address);
                XulLog.d(TAG, "pageDestroy address:" + address);
            }
        }
    }

    @Override
    public void playActionCreate(XulDataNode node) {
        // node is neither checked nor read here. Each call replaces stcPlayAction, so only the
        // latest action receives the playback calls below.
        stcPlayAction = STCBigData.playActionCreate(new IPlayData() {
            @Override
            public PlayParams getPlayParams() {
                // Play data is fetched from the collector with an empty address and the "play"
                // kind, at the moment the SDK calls getPlayParams.
                PlayParams playParams = createPlayData(collector.getData2Report("", "play"));
                XulLog.d(TAG, "playActionCreate playParams:" + playParams);
                return playParams;
            }
        });
    }

    /**
     * Returns null for a null node; otherwise it maps the node's fields by key into a PlayParams.
     */
    private PlayParams createPlayData(XulDataNode dataNode) {
        PlayParams playParams = null;
        if (dataNode != null) {
            String asset_id = nullToString(dataNode.getChildNodeValue("asset_id"));
            String category_id = nullToString(dataNode.getChildNodeValue("category_id"));
            String video_id = nullToString(dataNode.getChildNodeValue("video_id"));
            String video_type = nullToString(dataNode.getChildNodeValue("video_type"));
            // video_type is normalized first and then mapped, so a missing type ends up as
            // VideoType.VOD.
            VideoType videoType = getVideoType(video_type);
            String episode_id = nullToString(dataNode.getChildNodeValue("episode_id"));
            String media_id = nullToString(dataNode.getChildNodeValue("media_id"));
            // Numeric fields pass through nullToString before XulUtils.tryParseLong, so a missing
            // or "null" value reaches the parser as "".
            long playbill_start_time = XulUtils.tryParseLong(nullToString(dataNode.getChildNodeValue("playbill_start_time")));
            long playbill_length = XulUtils.tryParseLong(nullToString(dataNode.getChildNodeValue("playbill_length")));
            String video_name = nullToString(dataNode.getChildNodeValue("video_name"));
            String playbill_name = nullToString(dataNode.getChildNodeValue("playbill_name"));
            String event_status = nullToString(dataNode.getChildNodeValue("event_status"));
            String page_id = nullToString(dataNode.getChildNodeValue("page_id"));
            // This value is read from the camelCase key "currentPosition", unlike the snake_case
            // keys around it.
            long current_position=XulUtils.tryParseLong(nullToString(dataNode.getChildNodeValue("currentPosition")));
            // The thirteen arguments are positional, and most are Strings. Swapping two here would
            // still compile but would send values in the wrong slots.
            playParams = new PlayParams(asset_id,
                    category_id,
                    video_id,
                    videoType,
                    episode_id,
                    media_id,
                    playbill_start_time,
                    playbill_length,
                    video_name,
                    playbill_name,
                    event_status,
                    page_id, current_position
            );
            // The check is on the raw value, and special_name is added only together with
            // special_id. Missing special_id adds nothing; special_id "null" passes the check but
            // is stored as "", with special_name normalized the same way.
            if(!TextUtils.isEmpty(dataNode.getChildNodeValue("special_id"))){
                playParams.ext_info.put("special_id",nullToString(dataNode.getChildNodeValue("special_id")));
                playParams.ext_info.put("special_name",nullToString(dataNode.getChildNodeValue("special_name")));
            }
        }

        return playParams;
    }

    /**
     * Only exact all-lowercase or all-uppercase names match. "Live", "" or null fall through to
     * VOD, because equals on a literal returns false for null.
     */
    private VideoType getVideoType(String data) {
        if ("vod".equals(data) || "VOD".equals(data)) {
            return VideoType.VOD;
        } else if ("live".equals(data) || "LIVE".equals(data)) {
            return VideoType.LIVE;
        } else if ("playback".equals(data) || "PLAYBACK".equals(data)) {
            return VideoType.PLAYBACK;
        } else if ("timeshift".equals(data) || "TIMESHIFT".equals(data)) {
            return VideoType.TIMESHIFT;
        } else {
            return VideoType.VOD;
        }
    }

    /**
     * Like every playback method down to close, this acts only for a non-null node but never reads
     * it. It forwards to stcPlayAction, so playActionCreate must have been called earlier.
     */
    @Override
    public void startApi(XulDataNode node) {
        if (node != null) {
            stcPlayAction.startApi();
            XulLog.d(TAG, "startApi");
        }
    }

    @Override
    public void endApi(XulDataNode node) {
        if (node != null) {
            stcPlayAction.endApi();
            XulLog.d(TAG, "endApi");
        }
    }

    @Override
    public void startPrepare(XulDataNode node) {
        if (node != null) {
            stcPlayAction.startPrepare();
            XulLog.d(TAG, "startPrepare");
        }
    }

    @Override
    public void endPrepare(XulDataNode node) {
        if (node != null) {
            stcPlayAction.endPrepare();
            XulLog.d(TAG, "endPrepare");
        }
    }

    @Override
    public void startPlay(XulDataNode node) {
        if (node != null) {
            // Starting playback maps to the action's play() call; there is no paired end-play
            // method here.
            stcPlayAction.play();
            XulLog.d(TAG, "startPlay");
        }
    }

    @Override
    public void startPause(XulDataNode node) {
        if (node != null) {
            stcPlayAction.startPause();
            XulLog.d(TAG, "startPause");
        }
    }

    @Override
    public void endPause(XulDataNode node) {
        if (node != null) {
            stcPlayAction.endPause();
            XulLog.d(TAG, "endPause");
        }
    }

    @Override
    public void startBuffer(XulDataNode node) {
        if (node != null) {
            stcPlayAction.startBuffer();
            XulLog.d(TAG, "startBuffer");
        }
    }

    @Override
    public void endBuffer(XulDataNode node) {
        if (node != null) {
            stcPlayAction.endBuffer();
            XulLog.d(TAG, "endBuffer");
        }
    }

    @Override
    public void startDrag(XulDataNode node) {
        if (node != null) {
            stcPlayAction.startDrag();
            XulLog.d(TAG, "startDrag");
        }
    }

    @Override
    public void endDrag(XulDataNode node) {
        if (node != null) {
            stcPlayAction.endDrag();
            XulLog.d(TAG, "endDrag");
        }
    }

    @Override
    public void error(XulDataNode node) {
        if (node != null) {
            // No error details travel with this call. Error fields are sent through sendErrorData,
            // which goes to STCBigData directly.
            stcPlayAction.error();
            XulLog.d(TAG, "error");
        }
    }

    @Override
    public void complete(XulDataNode node) {
        if (node != null) {
            stcPlayAction.complete();
            XulLog.d(TAG, "complete");
        }
    }

    @Override
    public void close(XulDataNode node) {
        if (node != null) {
            stcPlayAction.close();
            XulLog.d(TAG, "close");
        }
    }

    @Override
    public void sendErrorData(XulDataNode node) {
        if (node != null) {
            // All four fields are normalized and sent through the static SDK call, independent of
            // stcPlayAction, so this works without playActionCreate.
            String error_type=nullToString(node.getChildNodeValue("error_type"));
            String error_code=nullToString(node.getChildNodeValue("error_code"));
            String error_desc=nullToString(node.getChildNodeValue("error_desc"));
            String error_info=nullToString(node.getChildNodeValue("error_info"));
            ErrorBean errorBean = new ErrorBean(error_type, error_code, error_desc, error_info);
            XulLog.d(TAG, "sendErrorData errorBean:" + errorBean);
            STCBigData.sendErrorData(errorBean);
        }
    }

    @Override
    public void sendSpeedData(XulDataNode node) {

    }

    @Override
    public void sendStartupData(XulDataNode node) {
        if (node!= null) {
            // Both durations are parsed, but only duration is sent. adDuration appears only in the
            // log line.
            long duration = XulUtils.tryParseLong(nullToString(node.getChildNodeValue("duration")));
            long adDuration=XulUtils.tryParseLong(nullToString(node.getChildNodeValue("adDuration")));
            XulLog.d(TAG, "sendStartupData duration:" + duration + " adDuration:" + adDuration);
            STCBigData.sendStartUpData(duration);
        }
    }

    /**
     *事件名称：用户点击广告时为click_ad，广告展示时(ad_process_status为0)为show_ad
     * 事件来源：表示广告在哪个页面上展示
     * 事件目标：广告位id
     * event_data键值对：ad_content_id: 字符串格式，表示广告内容id
     *                   ad_position_id: 字符串格式，表示广告位id
     */
    @Override
    public void onEventAd(XulDataNode node) {
        if (node!= null) {
            String eventName = "click_ad";
            // Any ad_process_status other than exactly "0" gives click_ad: "1", "" or a missing
            // value all report a click.
            if ("0".equals(node.getChildNodeValue("ad_process_status"))) {
                eventName = "show_ad";
            }
            // These values skip nullToString, so missing entries reach onEvent and the data map as
            // whatever getChildNodeValue returned. ad_position_id serves as both the event target
            // and a data entry.
            String eventSource = node.getChildNodeValue("page_id");
            String eventTarget = node.getChildNodeValue("ad_position_id");
            Map<String, Object> data = new HashMap<>();
            String ad_content_id =node.getChildNodeValue("ad_content_id");
            data.put("ad_content_id",ad_content_id);
            data.put("ad_position_id",eventTarget);
            XulLog.d(TAG, "onEventAd adContentId:" + ad_content_id +" adPositionId:"+eventTarget+" eventName:" + eventName+" eventSource:" + eventSource+" eventTarget:" + eventTarget);
            STCBigData.onEvent(eventName,eventSource,eventTarget, data);
        }
    }

    @Override
    public void onEventAppDownload(XulDataNode node) {

    }

    @Override
    public void onEventPay(XulDataNode node) {
    }


    /**
     *事件名称：search(无事件状态值)
     * 事件来源：当前所在页面id
     * 事件目标：event_target
     * 通用事件键值对：search_key: 字符串格式，表示检索关键字
     *                result_key: 字符串格式，表示检索结果
     *                page_type：字符串格式，取当前所在页面id
     */
    @Override
    public void onEventSearch(XulDataNode node) {
        if (node!= null) {
            String eventName = "search";
            String eventSource = node.getChildNodeValue("page_id");
            String eventTarget = node.getChildNodeValue("event_target");
            Map<String, Object> data = new HashMap<>();
            // page_type carries the page_id value, the same as eventSource. search_key and
            // result_key are put in raw.
            data.put("page_type",eventSource);
            String search_key= node.getChildNodeValue("search_key");
            String result_key= node.getChildNodeValue("result_key");
            data.put("search_key",search_key);
            data.put("result_key",result_key);
            XulLog.d(TAG, "onEventSearch eventName:" + eventName +" eventSource:"+eventSource+" eventTarget:" + eventTarget+" searchKey:" + search_key+" resultKey:" + result_key);
            STCBigData.onEvent(eventName,eventSource,eventTarget, data);
        }
    }

    @Override
    public void onEventAppInstall(XulDataNode node) {

    }

    @Override
    public void onPayCreateOrder(XulDataNode node) {
        if (node != null) {
            String eventName = "pay";
            String eventSource = node.getChildNodeValue("page_id");
            String eventTarget = node.getChildNodeValue("event_target");
            // For example, an empty event_target with page_id "detail" sends "detail" as both
            // source and target. onPayCreateOrderFailed, onPayResult, onPayFailed and onPayCancel
            // repeat this fallback.
            if (TextUtils.isEmpty(eventTarget)) {//event_target如果为空，默认传page_id
                eventTarget = eventSource;
            }
            Map<String, Object> data = new HashMap<>();
            // pay_status is set before createPayData, which adds thirteen other keys and never
            // touches it, so a non-null node yields fourteen entries.
            data.put("pay_status","pay_create");
            createPayData(data,node);
            XulLog.d(TAG, "onPayCreateOrder eventName:" + eventName +" eventSource:"+eventSource+" eventTarget:" + eventTarget);
            // Each entry is logged on its own line before the event is sent, and the same loop
            // appears in every pay method.
            for (Map.Entry<String,Object> entry:data.entrySet()){
                XulLog.d(TAG,"key:"+entry.getKey() + " value:"+entry.getValue());
            }
            STCBigData.onEvent(eventName,eventSource,eventTarget, data);
        }
    }


    /**
     * Adds nothing for a null node, which would leave only pay_status. Every value is normalized,
     * so absent fields are sent as "" rather than left out.
     */
    private void createPayData(Map<String, Object> data, XulDataNode dataNode) {
        if (dataNode != null) {
            data.put("order_id",nullToString(dataNode.getChildNodeValue("order_id")));
            data.put("p_name",nullToString(dataNode.getChildNodeValue("p_name")));
            data.put("p_id",nullToString(dataNode.getChildNodeValue("p_id")));
            data.put("price",nullToString(dataNode.getChildNodeValue("price")));
            data.put("dis_price",nullToString(dataNode.getChildNodeValue("dis_price")));
            data.put("order_create_time",nullToString(dataNode.getChildNodeValue("order_create_time")));
            data.put("video_id",nullToString(dataNode.getChildNodeValue("video_id")));
            data.put("video_name",nullToString(dataNode.getChildNodeValue("video_name")));
            data.put("activity_id",nullToString(dataNode.getChildNodeValue("activity_id")));
            data.put("activity_name",nullToString(dataNode.getChildNodeValue("activity_name")));
            data.put("asset_id",nullToString(dataNode.getChildNodeValue("asset_id")));
            data.put("category_id",nullToString(dataNode.getChildNodeValue("category_id")));
            data.put("source_page",nullToString(dataNode.getChildNodeValue("source_page")));
        }
    }

    @Override
    public void onPayCreateOrderFailed(XulDataNode node) {
        if (node != null) {
            String eventName = "pay";
            String eventSource = node.getChildNodeValue("page_id");
            String eventTarget = node.getChildNodeValue("event_target");
            if (TextUtils.isEmpty(eventTarget)) {
                eventTarget = eventSource;
            }
            Map<String, Object> data = new HashMap<>();
            // Same flow as onPayCreateOrder, but with pay_error. onPayFailed uses the same status,
            // so only the log text tells the two apart.
            data.put("pay_status","pay_error");
            createPayData(data,node);
            XulLog.d(TAG, "onPayCreateOrderFailed eventName:" + eventName +" eventSource:"+eventSource+" eventTarget:" + eventTarget);
            for (Map.Entry<String,Object> entry:data.entrySet()){
                XulLog.d(TAG,"key:"+entry.getKey() + " value:"+entry.getValue());
            }
            STCBigData.onEvent(eventName,eventSource,eventTarget, data);
        }
    }

    @Override
    public void onPayResult(XulDataNode node) {
        if (node != null) {
            String eventName = "pay";
            String eventSource = node.getChildNodeValue("page_id");
            String eventTarget = node.getChildNodeValue("event_target");
            if (TextUtils.isEmpty(eventTarget)) {
                eventTarget = eventSource;
            }
            Map<String, Object> data = new HashMap<>();
            // Same flow as onPayCreateOrder, with pay_status set to pay_ok.
            data.put("pay_status","pay_ok");
            createPayData(data,node);
            XulLog.d(TAG, "onPayResult eventName:" + eventName +" eventSource:"+eventSource+" eventTarget:" + eventTarget);
            for (Map.Entry<String,Object> entry:data.entrySet()){
                XulLog.d(TAG,"key:"+entry.getKey() + " value:"+entry.getValue());
            }
            STCBigData.onEvent(eventName,eventSource,eventTarget, data);
        }
    }

    @Override
    public void onPayFailed(XulDataNode node) {
        if (node != null) {
            String eventName = "pay";
            String eventSource = node.getChildNodeValue("page_id");
            String eventTarget = node.getChildNodeValue("event_target");
            if (TextUtils.isEmpty(eventTarget)) {
                eventTarget = eventSource;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("pay_status","pay_error");
            createPayData(data,node);
            XulLog.d(TAG, "onPayFailed eventName:" + eventName +" eventSource:"+eventSource+" eventTarget:" + eventTarget);
            for (Map.Entry<String,Object> entry:data.entrySet()){
                XulLog.d(TAG,"key:"+entry.getKey() + " value:"+entry.getValue());
            }
            STCBigData.onEvent(eventName,eventSource,eventTarget, data);
        }
    }

    @Override
    public void onPayCancel(XulDataNode node) {
        if (node != null) {
            String eventName = "pay";
            String eventSource = node.getChildNodeValue("page_id");
            String eventTarget = node.getChildNodeValue("event_target");
            if (TextUtils.isEmpty(eventTarget)) {
                eventTarget = eventSource;
            }
            Map<String, Object> data = new HashMap<>();
            // Same flow as onPayCreateOrder, with pay_status set to pay_cancel.
            data.put("pay_status","pay_cancel");
            createPayData(data,node);
            XulLog.d(TAG, "onPayCancel eventName:" + eventName +" eventSource:"+eventSource+" eventTarget:" + eventTarget);
            for (Map.Entry<String,Object> entry:data.entrySet()){
                XulLog.d(TAG,"key:"+entry.getKey() + " value:"+entry.getValue());
            }
            STCBigData.onEvent(eventName,eventSource,eventTarget, data);
        }
    }

    @Override
    public void newRegister() {

    }
    /**
     * Read lazily by the page and play callbacks when the SDK asks for parameters. It is null
     * until setCollector runs.
     */
    BigDataCollector collector;
    @Override
    public void setCollector(BigDataCollector mCollector) {
        collector = mCollector;
    }


    private String nullToString(String params) {
        // The comparison is case-sensitive. "null" and "NULL" become "", but "Null" is returned
        // unchanged, and a null argument also gives "".
        if (TextUtils.isEmpty(params) || "null".equals(params) || "NULL".equals(params)) {
            return "";
        }
        return params;
    }

}
