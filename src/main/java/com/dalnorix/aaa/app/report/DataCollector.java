/*
 * Subscribes to application messages on XulMessageCenter and turns each one into an analytics
 * report, so senders only post tagged messages and never build report objects themselves. Two
 * report paths run side by side: the handlers in the first part build a fresh data node from the
 * message payload and call its reportData, while the handlers from reportPageReady onward feed the
 * STC acquisition classes (STCPage, STCPlayAction, STCBigData) and mostly return early unless the
 * static needReport flag has been switched on. The constructor registers the instance and starts a
 * repeating heartbeat message. The volatile playState, set by the open handlers for each playback
 * kind and reset by their stop handlers, decides what each heartbeat reports. The player timing
 * handlers need initPlayAction to have created stcPlayAction first, and onRelease closes it and
 * clears both it and playParams so the next session starts from nothing.
 */
package com.dalnorix.aaa.app.report;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonActivity;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.report.datanode.DetailPageBuyOkDataNode;
import com.dalnorix.aaa.app.report.datanode.DetailPageCollectClickDataNode;
import com.dalnorix.aaa.app.report.datanode.DetailPageExitDataNode;
import com.dalnorix.aaa.app.report.datanode.DetailPagePlayClickDataNode;
import com.dalnorix.aaa.app.report.datanode.DetailPageRecommendClickDataNode;
import com.dalnorix.aaa.app.report.datanode.ErrorDataNode;
import com.dalnorix.aaa.app.report.datanode.HeartbeatDataNode;
import com.dalnorix.aaa.app.report.datanode.MainPageLoadTimeDataNode;
import com.dalnorix.aaa.app.report.datanode.MainPageTopClickDataNode;
import com.dalnorix.aaa.app.report.datanode.OttRegisterDataNode;
import com.dalnorix.aaa.app.report.datanode.PageEventDataNode;
import com.dalnorix.aaa.app.report.datanode.PlayBackDataNode;
import com.dalnorix.aaa.app.report.datanode.PlayBackOpenDataNode;
import com.dalnorix.aaa.app.report.datanode.PlayerDataNode;
import com.dalnorix.aaa.app.report.datanode.PlayerLiveDataNode;
import com.dalnorix.aaa.app.report.datanode.PlayerOpenDataNode;
import com.dalnorix.aaa.app.report.datanode.PlayerTimeShiftDataNode;
import com.dalnorix.aaa.app.report.datanode.PurchaseExitDataNode;
import com.dalnorix.aaa.app.report.datanode.PurchaseOKDataNode;
import com.dalnorix.aaa.app.report.datanode.PurchaseStartDataNode;
import com.dalnorix.aaa.app.report.datanode.PurchaseSuccessDataNode;
import com.dalnorix.aaa.app.report.datanode.PurchaseViewDataNode;
import com.dalnorix.aaa.app.report.datanode.RecommondClickDataNode;
import com.dalnorix.aaa.app.report.datanode.SearchClickDataNode;
import com.dalnorix.aaa.app.report.datanode.SearchDataNode;
import com.dalnorix.aaa.app.report.datanode.SearchQueryNullDataNode;
import com.dalnorix.aaa.app.report.datanode.SearchResultDataNode;
import com.dalnorix.aaa.app.report.datanode.StartAPKDataNode;
import com.dalnorix.aaa.app.report.datanode.VideoListLoadTimeDataNode;
import com.dalnorix.aaa.app.report.datanode.VodRemmondShowDataNode;
import com.dalnorix.aaa.app.utils.DateTools;
import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.STCPage;
import com.dalnorix.data.acquisition.STCPlayAction;
import com.dalnorix.data.acquisition.bean.ErrorBean;
import com.dalnorix.data.acquisition.bean.PageLoadedBean;
import com.dalnorix.data.acquisition.bean.PageReadyBean;
import com.dalnorix.data.acquisition.bean.PlayParams;
import com.dalnorix.data.acquisition.bean.type.VideoType;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * analy data collector.
 */
public class DataCollector {
    private static final String TAG = DataCollector.class.getSimpleName();

    /**
     * 3 * 60 * 1000 = 180000 milliseconds, used as the interval between deliveries of the
     * heartbeat message posted in the constructor.
     */
    private static final int REPORT_HEARTBEAT_INTERVAL = 3 * 60 * 1000; //3minutes

    /**
     * Allowed values of playState, and therefore of the heartbeat event type. view is the idle
     * value held between playback sessions and the one playState starts with; each open handler
     * below switches to one of the other four, and each stop handler switches back to view.
     */
    public static final String PLAY_STATE_VIEW = "view";
    public static final String PLAY_STATE_VOD = "vod";
    public static final String PLAY_STATE_VODA = "voda";
    public static final String PLAY_STATE_LIVE = "live";
    public static final String PLAY_STATE_SHIFT = "shift";

    /**
     * volatile because the open and stop handlers write it and onReportHeartbeatData reads it, all
     * in ASYNC mode and so possibly on different threads. It is declared above heartbeatData on
     * purpose: Java runs field initializers in textual order, so the HeartbeatDataNode constructor
     * receives view rather than null.
     */
    private volatile String playState = PLAY_STATE_VIEW;
    /**
     * Static switch that stays false until setNeedReport(true) is called. Every STC handler from
     * reportPageReady onward checks it except updatePlayParams. The data-node handlers above
     * reportPageReady never check it, so page, purchase, search and player data nodes are reported
     * whatever its value.
     */
    private static boolean needReport = false;

    /**
     * Play parameters of the current session. initPlayAction stores the first instance, later
     * calls and EVENT_UPDATE_PLAY_PARAMS mutate that same object field by field, and onRelease
     * blanks it and then drops it.
     */
    private PlayParams playParams;
    /**
     * Timing tracker for the current playback session, created once by initPlayAction. It is null
     * between sessions, and every player timing handler returns without doing anything while it is
     * null.
     */
    private STCPlayAction stcPlayAction;

    /**
     * Child-node keys read from the XulDataNode payloads by reportPageReady, reportPageLoaded,
     * createPlayParams and onAppStartupComplete. They are public so senders can build payloads
     * with the same names.
     */
    public static final String P_PAGE_TYPE = "page_type";//页面类型
    public static final String P_EVENT_SOURCE = "event_source";//页面来源
    public static final String P_ASSET_ID = "asset_id";//媒资
    public static final String P_CATEGORY_ID = "category_id";//二级栏目
    public static final String P_VIDEO_ID = "video_id";//影片
    public static final String P_VIDEO_NAME = "video_name";//影片名称
    public static final String P_EPISODE_ID = "episode_id";//集
    public static final String P_MEDIA_ID = "media_id";//片源
    public static final String P_PLAYBILL_START_TIME = "playbill_start_time";//节目单开始时间
    public static final String P_PLAYBILL_LENGTH = "playbill_length";//节目单持续时间
    public static final String P_PLAYBILL_NAME = "playbill_name";//节目单名称
    public static final String P_TEST_ITEM_ID = "test_item_id";//ab测试id
    public static final String P_TEST_ITEM_TAG = "test_item_tag";//ab测试tag
    public static final String P_REPORT_PAGE_ID = "report_page_id";//页面id
    public static final String P_VIDEO_TYPE = "video_type";//影片类型
    public static final String P_EVENT_STATUS = "event_status";//事件类型
    public static final String P_APP_STARTUP_TIME = "app_startup_time";//app启动时间
    public static final String P_APP_AD_TIME = "app_ad_time";// app启动广告时间


    /**
     * A single error node reused for every service error. onServiceError overwrites code and
     * reason before each report, so earlier values never leak into a later report.
     */
    private final ErrorDataNode serviceErrorData = new ErrorDataNode("service");
    /**
     * Reused for every heartbeat. Its event type is refreshed from playState on each delivery, so
     * the value given here only seeds the node.
     */
    private HeartbeatDataNode heartbeatData = new HeartbeatDataNode(playState);

    public DataCollector() {
        XulLog.d(TAG, "onCreate DataCollector");
        XulMessageCenter.getDefault().register(this);
        // Asks for Integer.MAX_VALUE repeats 180000 ms apart. That is 2147483647 × 180 s, over
        // 12,000 years, so in practice the heartbeat keeps running for the whole life of the
        // process.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_APP_HEARTBEAT)
                .setInterval(REPORT_HEARTBEAT_INTERVAL).setRepeat(Integer.MAX_VALUE).post();
    }

    /**
     * Static, so one call affects every instance and can be made before any DataCollector exists.
     */
    public static void setNeedReport(boolean needReport) {
        DataCollector.needReport = needReport;
    }

    /**
     * The six lifecycle handlers differ only in the event type string they stamp on the node. Each
     * builds a new PageEventDataNode, so ASYNC deliveries that overlap never share or overwrite
     * one node.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_CREATED, mode = XulThreadMode.ASYNC)
    private void onPageCreated(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_created");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_STARTED, mode = XulThreadMode.ASYNC)
    private void onPageStarted(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_started");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_RESUMED, mode = XulThreadMode.ASYNC)
    private void onPageResumed(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_resumed");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_PAUSED, mode = XulThreadMode.ASYNC)
    private void onPagePaused(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_paused");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_STOPPED, mode = XulThreadMode.ASYNC)
    private void onPageStopped(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_stopped");
        reportPageEvent(pageInfo, pageEventData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_DESTROYED, mode = XulThreadMode.ASYNC)
    private void onPageDestroyed(CommonActivity.PageEventInfo pageInfo) {
        PageEventDataNode pageEventData = new PageEventDataNode();
        pageEventData.setEventType("page_destroyed");
        reportPageEvent(pageInfo, pageEventData);
    }

    /**
     * Fills the node from pageInfo and reports it. The page id is copied as is, and the event time
     * is converted through DateTools.getUtcTime.
     */
    private void reportPageEvent(CommonActivity.PageEventInfo pageInfo, PageEventDataNode pageEventData) {
        pageEventData.pageId = pageInfo.pageId;
        pageEventData.eventTime = DateTools.getUtcTime(pageInfo.eventTime);
        // Both fields are cleared before the optional fill in needReport, so a page without a list
        // source path reports them as null.
        pageEventData.eventTypeChild = null;
        pageEventData.sourcePath = null;

        // This is the private two-argument method, not the static flag of the same name, so
        // lifecycle events are reported even while setNeedReport has not been called.
        if (needReport(pageInfo, pageEventData)) {
            pageEventData.reportData();
            XulLog.d(TAG, "Report PageEventInfo Data = ", pageEventData);
        }
    }

    /**
     * Always returns true. Its real effect is to copy the list-page child type and source path
     * onto the node when the page has a non-empty source path. Example: source path "" leaves both
     * fields null and the event is still reported; a non-empty path fills both fields before the
     * report.
     */
    private boolean needReport(CommonActivity.PageEventInfo pageInfo, PageEventDataNode pageEventData) {
        if (!TextUtils.isEmpty(pageInfo.getListPageSourcePath())) {
            pageEventData.eventTypeChild = pageInfo.getListPageTypeChild();
            pageEventData.sourcePath = pageInfo.getListPageSourcePath();
        }
        return true;
    }

    @XulSubscriber(tag = CommonMessage.EVENT_SERVICE_ERROR, mode = XulThreadMode.ASYNC)
    private void onServiceError(XulDataNode dataNode) {
        // The payload must carry children named code and reason. Both are copied into the shared
        // serviceErrorData before reportData is called.
        serviceErrorData.code = dataNode.getChildNodeValue("code");
        serviceErrorData.reason = dataNode.getChildNodeValue("reason");
        serviceErrorData.reportData();
        XulLog.d(TAG, "onServiceError serviceErrorData = " + serviceErrorData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_APP_HEARTBEAT, mode = XulThreadMode.ASYNC)
    private void onReportHeartbeatData(Object param) {
        // Reads playState at the moment of each delivery. Example: after onLiveMD and before
        // onLiveStop, every heartbeat goes out with type live; once onLiveStop runs, the next one
        // goes out with type view.
        heartbeatData.setEventType(playState);
        heartbeatData.reportData();
        XulLog.d(TAG, "Report heartbeat Data, state=", playState);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_APP_STARTUP, mode = XulThreadMode.ASYNC)
    private void onReportStartAPKData(Object param) {
        // No payload is read; the message only triggers one new StartAPKDataNode per startup
        // event.
        StartAPKDataNode startAPKData = new StartAPKDataNode();
        startAPKData.reportData();
        XulLog.d(TAG, "onReportStartAPKData startAPKData:" + startAPKData);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_CLICK, mode = XulThreadMode.ASYNC)
    private void onReportMainPageClickData(String param) {
        XulLog.d(TAG, "onReportMainPageClickData:" + param);
        // The raw String payload goes straight into the node constructor without any parsing.
        MainPageTopClickDataNode data = new MainPageTopClickDataNode(param);
        data.reportData();
        XulLog.d(TAG, "onReportMainPageClickData data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_LOAD, mode = XulThreadMode.ASYNC)
    private void onReportMainPageLoadTimeData(String param) {
        XulLog.d(TAG, "onReportMainPageLoadTimeData:" + param);
        // Same pattern as the main-page click: the String payload is handed to the node unparsed.
        MainPageLoadTimeDataNode data = new MainPageLoadTimeDataNode(param);
        data.reportData();
        XulLog.d(TAG, "onReportMainPageLoadTimeData data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_VIDEO_LIST_LOAD, mode = XulThreadMode.ASYNC)
    private void onReportVideoListLoadTimeData(String param) {
        XulLog.d(TAG, "onReportVideoListLoadTimeData:" + param);
        // The first and third constructor arguments are fixed; only the middle one comes from the
        // message.
        VideoListLoadTimeDataNode data = new VideoListLoadTimeDataNode("VideoList", param, "VideoHome");
        data.reportData();
        XulLog.d(TAG, "onReportVideoListLoadTimeData data:" + data);
    }


    // purchase data start

    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_OK, mode = XulThreadMode.ASYNC)
    private void onBuyProductOk(XulDataNode dataNode) {

        // The purchase handlers share one pattern: read productId, plus a second child where the
        // node needs it, build the matching node and report it. Each call gets a new node.
        String productId = dataNode.getChildNodeValue("productId");
        PurchaseOKDataNode data = new PurchaseOKDataNode(productId);
        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_OK productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onBuyProductOk data:" + data);

    }

    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_EXIT, mode = XulThreadMode.ASYNC)
    private void onPurchaseExit(XulDataNode dataNode) {
        String productId = dataNode.getChildNodeValue("productId");
        PurchaseExitDataNode data = new PurchaseExitDataNode(productId);
        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_EXIT productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseExit data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS, mode = XulThreadMode.ASYNC)
    private void onPurchaseSuccess(XulDataNode dataNode) {
        // The channel comes from the child named payChannel, not channelId.
        String channelId = dataNode.getChildNodeValue("payChannel");
        String productId = dataNode.getChildNodeValue("productId");

        PurchaseSuccessDataNode data = new PurchaseSuccessDataNode(channelId, productId);
        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS productId = " + productId + ",  channelId = " + channelId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseSuccess data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_START, mode = XulThreadMode.ASYNC)
    private void onPurchaseStart(XulDataNode dataNode) {

        String productId = dataNode.getChildNodeValue("productId");
        PurchaseStartDataNode data = new PurchaseStartDataNode(productId);
        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_START productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseStart data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PURCHASE_VIEW, mode = XulThreadMode.ASYNC)
    private void onPurchaseView(XulDataNode dataNode) {

        String productId = dataNode.getChildNodeValue("productId");
        // The view event is the only purchase event that also carries the page the purchase was
        // viewed from.
        String pageId = dataNode.getChildNodeValue("pageId");
        PurchaseViewDataNode data = new PurchaseViewDataNode(productId, pageId);
        XulLog.d(TAG, "CommonMessage.EVENT_REPORT_PURCHASE_VIEW productId = " + productId);
        data.reportData();
        XulLog.d(TAG, "onPurchaseView data:" + data);

    }


    // purchase data end

    // search data start


    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_SEARCHED, mode = XulThreadMode.ASYNC)
    private void onSearchEnter(XulDataNode dataNode) {

        // Nothing is read from dataNode here. All five node fields are empty strings, so this
        // report records only that a search happened.
        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_SEARCHED");
        String media_asset_id = "";
        String category_id = "";
        String video_id = "";
        String live_id = "";
        String live_name = "";
        SearchDataNode data = new SearchDataNode(media_asset_id, category_id, video_id, live_id, live_name);
        data.reportData();
        XulLog.d(TAG, "onSearchEnter data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_QUERY_NULL, mode = XulThreadMode.ASYNC)
    private void onQueryNull(XulDataNode dataNode) {

        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_QUERY_NULL");
        String media_asset_id = "";
        String category_id = "";
        String video_id = "";
        String live_id = "";
        String live_name = "";
        // keyword is the only value taken from the payload; the other five fields are sent empty.
        String key_word = dataNode.getChildNodeValue("keyword");
        SearchQueryNullDataNode data = new SearchQueryNullDataNode(media_asset_id, category_id, video_id, live_id, live_name, key_word);
        data.reportData();
        XulLog.d(TAG, "onSearchQueryNull data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_HOT_CLICK, mode = XulThreadMode.ASYNC)
    private void onSearchClickEnter(XulDataNode dataNode) {

        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_HOT_CLICK");
        // The hot-search click fills only media_asset_id and video_id from the payload. Category
        // and live fields stay empty strings.
        String media_asset_id = dataNode.getChildNodeValue("media_asset_id");
        String category_id = "";
        String video_id = dataNode.getChildNodeValue("video_id");
        String live_id = "";
        String live_name = "";
        SearchClickDataNode data = new SearchClickDataNode(media_asset_id, category_id, video_id, live_id, live_name);
        data.reportData();
        XulLog.d(TAG, "onSearchClickEnter data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_SEARCH_RESULT, mode = XulThreadMode.ASYNC)
    private void onSearchResultEnter(XulDataNode dataNode) {

        XulLog.d(TAG, "CommonMessage.EVENT_SEARCH_RESULT");
        // Same field choice as the hot click: asset and video ids from the payload, the rest
        // empty.
        String media_asset_id = dataNode.getChildNodeValue("media_asset_id");
        String category_id = "";
        String video_id = dataNode.getChildNodeValue("video_id");
        String live_id = "";
        String live_name = "";
        SearchResultDataNode data = new SearchResultDataNode(media_asset_id, category_id, video_id, live_id, live_name);
        data.reportData();
        XulLog.d(TAG, "onSearchResultEnter data:" + data);

    }


    // search data end

    // video player data start


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_MD, mode = XulThreadMode.ASYNC)
    private void onOpenPlayerMD(XulDataNode xulDataNode) {

        // playState switches to vod before the report, so the next heartbeat already says vod. The
        // page id is fixed to media_player rather than read from the payload.
        playState = PLAY_STATE_VOD;

        String event_time = xulDataNode.getChildNodeValue("event_time");
        String page_id = "media_player";
        // Opening the player is reported with the page lifecycle name page_created, matching the
        // names used by reportPageEvent.
        PlayerOpenDataNode data = new PlayerOpenDataNode(xulDataNode, "page_created", page_id, event_time);
        data.reportData();
        XulLog.d(TAG, "onOpenPlayerMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_LOAD, mode = XulThreadMode.ASYNC)
    private void onPlayerLoad(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("event_time");
        // Loading is reported as page_started, with the third argument taken from the event_time
        // child.
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerLoad data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PLAY, mode = XulThreadMode.ASYNC)
    private void onPlayerPlay(XulDataNode xulDataNode) {
        // The third argument is empty because play, resume and stop read no time child from the
        // payload.
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onPlayerPlay data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PAUSE, mode = XulThreadMode.ASYNC)
    private void onPlayerPause(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("event_time");
        // Pause passes its event_time child in the same third slot that load uses.
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "pause", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerPause data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_RESUME, mode = XulThreadMode.ASYNC)
    private void onPlayerResume(XulDataNode xulDataNode) {
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "resume", "");
        data.reportData();
        XulLog.d(TAG, "onPlayerResume data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_BUFFER, mode = XulThreadMode.ASYNC)
    private void onPlayerBuffer(XulDataNode xulDataNode) {
        // Buffer fills the third slot from buffer_time, not event_time; drag below uses
        // time_length. The playback, live and time-shift handlers use the same three child names.
        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_DRAG, mode = XulThreadMode.ASYNC)
    private void onPlayerDrag(XulDataNode xulDataNode) {
        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayerDrag data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_STOP, mode = XulThreadMode.ASYNC)
    private void onPlayerStop(XulDataNode xulDataNode) {

        // Stop reports first and only then resets playState.
        PlayerDataNode data = new PlayerDataNode(xulDataNode, "stop", "");
        data.reportData();
        // Back to view after the stop report, ending the vod period seen by heartbeats.
        playState = PLAY_STATE_VIEW;
        XulLog.d(TAG, "onPlayerStop data:" + data);
    }

    // video player data end

    // play back data start


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_MD, mode = XulThreadMode.ASYNC)
    private void onOpenPlayBackMD(XulDataNode xulDataNode) {

        // Playback opening sets playState to voda and reports with event type md and an empty
        // third argument. Unlike the player open, no event_time is read.
        playState = PLAY_STATE_VODA;
        PlayBackOpenDataNode data = new PlayBackOpenDataNode(xulDataNode, "md", "");
        data.reportData();
        XulLog.d(TAG, "onOpenPlayBackMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_LOAD, mode = XulThreadMode.ASYNC)
    private void onPlayBackLoad(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("event_time");
        // The playback handlers below repeat the player pattern with PlayBackDataNode:
        // page_started, play, pause, resume, buffer, drag and stop, each with the same child for
        // the third argument.
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackLoad data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_PLAY, mode = XulThreadMode.ASYNC)
    private void onPlayBackPlay(XulDataNode xulDataNode) {

        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onPlayBackPlay data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_PAUSE, mode = XulThreadMode.ASYNC)
    private void onPlayBackPause(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "pause", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackPause data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_RESUME, mode = XulThreadMode.ASYNC)
    private void onPlayBackResume(XulDataNode xulDataNode) {

        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "resume", "");
        data.reportData();
        XulLog.d(TAG, "onPlayBackResume data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_BUFFER, mode = XulThreadMode.ASYNC)
    private void onPlayBackBuffer(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_DRAG, mode = XulThreadMode.ASYNC)
    private void onPlayBackDrag(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onPlayBackDrag data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PLAYBACK_STOP, mode = XulThreadMode.ASYNC)
    private void onPlayBackStop(XulDataNode xulDataNode) {

        PlayBackDataNode data = new PlayBackDataNode(xulDataNode, "stop", "");
        data.reportData();
        // Ends the voda period for heartbeats once the playback stop has been reported.
        playState = PLAY_STATE_VIEW;
        XulLog.d(TAG, "onPlayBackStop data:" + data);
    }

    // play back data end

    // live data start


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_MD, mode = XulThreadMode.ASYNC)
    private void onLiveMD(XulDataNode xulDataNode) {

        // Live opening sets playState to live before reporting, so heartbeats switch right away.
        playState = PLAY_STATE_LIVE;

        String event_time = xulDataNode.getChildNodeValue("event_time");

        // Live opening reads event_time into the third argument, like the player open, but takes
        // no fixed page id.
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "page_created", event_time);
        data.reportData();
        XulLog.d(TAG, "onLiveMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_LOAD, mode = XulThreadMode.ASYNC)
    private void onLiveLoad(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("event_time");
        // The live handlers mirror the player ones with PlayerLiveDataNode; there is no pause or
        // resume handler for live.
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onLiveLoad data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_PLAY, mode = XulThreadMode.ASYNC)
    private void onLivePlay(XulDataNode xulDataNode) {

        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onLivePlay data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_BUFFER, mode = XulThreadMode.ASYNC)
    private void onLiveBuffer(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onLiveBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_DRAG, mode = XulThreadMode.ASYNC)
    private void onLiveDrag(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onLiveDrag data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_LIVE_STOP, mode = XulThreadMode.ASYNC)
    private void onLiveStop(XulDataNode xulDataNode) {

        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "stop", "");
        data.reportData();
        // Ends the live period for heartbeats after the stop report has been sent.
        playState = PLAY_STATE_VIEW;
        XulLog.d(TAG, "onLiveStop data:" + data);
    }

    // live data end

    // time shift op_data start


    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_MD, mode = XulThreadMode.ASYNC)
    private void onTimeShiftMD(XulDataNode xulDataNode) {

        // Time-shift opening sets playState to shift before reporting.
        playState = PLAY_STATE_SHIFT;

        String event_time = xulDataNode.getChildNodeValue("event_time");
        // As with live, time shift handles page_created, page_started, play, buffer, drag and
        // stop, with no pause or resume.
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "page_created", event_time);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftMD data:" + data);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_LOAD, mode = XulThreadMode.ASYNC)
    private void onTimeShiftLoad(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("event_time");
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "page_started", eventTime);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftLoad data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_PLAY, mode = XulThreadMode.ASYNC)
    private void onTimeShiftPlay(XulDataNode xulDataNode) {

        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "play", "");
        data.reportData();
        XulLog.d(TAG, "onTimeShiftPlay data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_BUFFER, mode = XulThreadMode.ASYNC)
    private void onTimeShiftBuffer(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("buffer_time");
        PlayerLiveDataNode data = new PlayerLiveDataNode(xulDataNode, "buffer", eventTime);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftBuffer data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_DRAG, mode = XulThreadMode.ASYNC)
    private void onTimeShiftDrag(XulDataNode xulDataNode) {

        String eventTime = xulDataNode.getChildNodeValue("time_length");
        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "drag", eventTime);
        data.reportData();
        XulLog.d(TAG, "onTimeShiftDrag data:" + data);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_TIMESHIFT_STOP, mode = XulThreadMode.ASYNC)
    private void onTimeShiftStop(XulDataNode xulDataNode) {

        PlayerTimeShiftDataNode data = new PlayerTimeShiftDataNode(xulDataNode, "stop", "");
        data.reportData();
        // Ends the shift period for heartbeats after the stop report has been sent.
        playState = PLAY_STATE_VIEW;
        XulLog.d(TAG, "onTimeShiftStop data:" + data);
    }


    // time shift op_data end


    // detail page data start

    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_PLAY_CLICK, mode = XulThreadMode.ASYNC)
    private void onDetaiPagePlayClick(XulDataNode dataNode) {

        // The detail-page handlers pass the whole payload to the node constructor, so the node
        // itself decides which children it reads.
        DetailPagePlayClickDataNode data = new DetailPagePlayClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPagePlayClick data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_COLLECT_CLICK, mode = XulThreadMode.ASYNC)
    private void onDetaiPageCollectClick(XulDataNode dataNode) {

        DetailPageCollectClickDataNode data = new DetailPageCollectClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageCollectClick data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_BUY_OK, mode = XulThreadMode.ASYNC)
    private void onDetaiPageBuyOk(XulDataNode dataNode) {

        DetailPageBuyOkDataNode data = new DetailPageBuyOkDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageBuyOk data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_RECOMMEND_CLICK, mode = XulThreadMode.ASYNC)
    private void onDetaiPageRecommendClick(XulDataNode dataNode) {

        DetailPageRecommendClickDataNode data = new DetailPageRecommendClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageRecommendClick data:" + data);

    }


    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_EXIT, mode = XulThreadMode.ASYNC)
    private void onDetaiPageExit(XulDataNode dataNode) {

        DetailPageExitDataNode data = new DetailPageExitDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onDetaiPageExit data:" + data);

    }


    // detail page data end


    // recommond data start


    @XulSubscriber(tag = CommonMessage.EVENT_RECOMMOND_CLICK_CODE, mode = XulThreadMode.ASYNC)
    private void onRecommondClick(XulDataNode dataNode) {

        // Same pass-through pattern as the detail page: the node reads its own fields from
        // dataNode.
        RecommondClickDataNode data = new RecommondClickDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onRecommondClick data:" + data);

    }

    @XulSubscriber(tag = CommonMessage.EVENT_VOD_RECOMMOND_SHOW_CODE, mode = XulThreadMode.ASYNC)
    private void onVodRecommondShow(XulDataNode dataNode) {

        // Reports a recommendation being shown, in contrast with the click handler above.
        VodRemmondShowDataNode data = new VodRemmondShowDataNode(dataNode);
        data.reportData();
        XulLog.d(TAG, "onVodRecommondShow data:" + data);

    }

    // recommond data end

    // user data start


    @XulSubscriber(tag = CommonMessage.EVENT_ON_USER_REGISER, mode = XulThreadMode.ASYNC)
    private void onUserRegister(XulDataNode dataNode) {

        // Registration reads userId, userName and userFrom and reports them together in one node.
        String userId = dataNode.getChildNodeValue("userId");
        String userName = dataNode.getChildNodeValue("userName");
        String userFrom = dataNode.getChildNodeValue("userFrom");
        OttRegisterDataNode data = new OttRegisterDataNode(userId, userName, userFrom);
        data.reportData();
        XulLog.d(TAG, "onUserRegister data:" + data);

    }

    // user data end

    /**
     * 上报page-ready事件
     *
     * @param object PageEventInfo 上报所需参数
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PAGE_READY, mode = XulThreadMode.MAIN)
    private void reportPageReady(Object object) {
        // Runs on the main thread. Anything other than a PageEventInfo payload, or a false
        // needReport, ends the call before any work is done.
        if (!needReport || !(object instanceof CommonActivity.PageEventInfo)) {
            return;
        }
        CommonActivity.PageEventInfo pageEventInfo = (CommonActivity.PageEventInfo) object;
        XulDataNode dataNode = pageEventInfo.dataNode;
        // The page is held only weakly. When the reference is missing, or the page has already
        // been collected, the event is dropped without a log line.
        WeakReference<STCPage> stcPageWeakReference = pageEventInfo.stcPageWeakReference;
        if (stcPageWeakReference == null) {
            return;
        }
        STCPage stcPage = stcPageWeakReference.get();
        if (stcPage == null) {
            return;
        }
        // Unlike the two silent returns above, a missing dataNode is logged before returning.
        if (dataNode == null) {
            XulLog.i(TAG, "bigData report: page ready,params is null,return");
            return;
        }
        String pageType = dataNode.getChildNodeValue(P_PAGE_TYPE);
        String eventSource = dataNode.getChildNodeValue(P_EVENT_SOURCE);
        // A page type equal to the string form of PageType.undefine is sent as an empty string.
        if (String.valueOf(PageType.undefine).equals(pageType)) {
            pageType = "";
        }
        PageReadyBean pageReadyBean = new PageReadyBean(pageType, eventSource);
        // Asset, category, video id and name pass through nullToString, while the two test-item
        // fields are set raw and may be overwritten just below.
        pageReadyBean.setAsset_id(nullToString(dataNode.getChildNodeValue(P_ASSET_ID)));
        pageReadyBean.setCategory_id(nullToString(dataNode.getChildNodeValue(P_CATEGORY_ID)));
        pageReadyBean.setVideo_id(nullToString(dataNode.getChildNodeValue(P_VIDEO_ID)));
        pageReadyBean.setVideo_name(nullToString(dataNode.getChildNodeValue(P_VIDEO_NAME)));
        pageReadyBean.setTest_item_id(dataNode.getChildNodeValue(P_TEST_ITEM_ID));
        pageReadyBean.setTest_item_tag(dataNode.getChildNodeValue(P_TEST_ITEM_TAG));
        //ab测试从配置文件读取
        Map pub_params = ProviderCacheManager.loadPersistentMap("pub_params");
        // The persisted pub_params map takes precedence over the values from the payload. Only
        // String values replace the test id or tag; a missing key or a value of another type keeps
        // whatever the payload gave.
        if (pub_params != null) {
            Object test_item_id = pub_params.get("nns_ab_test");
            Object test_item_tag = pub_params.get("nns_ab_test_end_time");
            if (test_item_id instanceof String) {
                pageReadyBean.setTest_item_id((String) test_item_id);
            }
            if (test_item_tag instanceof String) {
                pageReadyBean.setTest_item_tag((String) test_item_tag);
            }
        }


        XulLog.i(TAG, "bigData report: page ready,params: pageReadyBean ----> " + pageReadyBean.toString());

        // Ready data goes to the page's own STCPage object, not to a global reporter.
        stcPage.pageReady(pageReadyBean);
    }

    //为null的参数统一设置为“”
    private String nullToString(String params) {
        // Collapses the usual empty markers to "". Example: null, "", "null" and "NULL" all become
        // "", while "Null" and "abc" are returned unchanged.
        return TextUtils.isEmpty(params) || "null".equals(params) || "NULL".equals(params) ? "" : params;
    }

    /**
     * 上报page_loaded事件
     *
     * @param object PageEventInfo 上报所需参数
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PAGE_LOADED, mode = XulThreadMode.MAIN)
    private void reportPageLoaded(Object object) {
        // Same entry guards as reportPageReady, but a missing dataNode does not stop the report.
        if (!needReport || !(object instanceof CommonActivity.PageEventInfo)) {
            return;
        }
        CommonActivity.PageEventInfo pageEventInfo = (CommonActivity.PageEventInfo) object;
        XulDataNode dataNode = pageEventInfo.dataNode;
        WeakReference<STCPage> stcPageWeakReference = pageEventInfo.stcPageWeakReference;
        if (stcPageWeakReference == null) {
            return;
        }
        STCPage stcPage = stcPageWeakReference.get();
        PageLoadedBean pageLoadedBean = new PageLoadedBean();

        // Without a dataNode the bean is sent exactly as constructed, with none of these setters
        // applied.
        if (dataNode != null) {
            pageLoadedBean.setAsset_id(nullToString(dataNode.getChildNodeValue(P_ASSET_ID)));
            pageLoadedBean.setCategory_id(nullToString(dataNode.getChildNodeValue(P_CATEGORY_ID)));
            pageLoadedBean.setVideo_id(nullToString(dataNode.getChildNodeValue(P_VIDEO_ID)));
            pageLoadedBean.setVideo_name(nullToString(dataNode.getChildNodeValue(P_VIDEO_NAME)));
            pageLoadedBean.setEpisode_id(nullToString(dataNode.getChildNodeValue(P_EPISODE_ID)));
            pageLoadedBean.setMedia_id(nullToString(dataNode.getChildNodeValue(P_MEDIA_ID)));
            // The playbill start and length arrive as strings and are turned into longs by
            // XulUtils.tryParseLong. The other string fields go through nullToString, except the
            // two test-item fields.
            pageLoadedBean.setPlaybill_start_time(XulUtils.tryParseLong(dataNode.getChildNodeValue(P_PLAYBILL_START_TIME)));
            pageLoadedBean.setPlaybill_length(XulUtils.tryParseLong(dataNode.getChildNodeValue(P_PLAYBILL_LENGTH)));
            pageLoadedBean.setPlaybill_name(nullToString(dataNode.getChildNodeValue(P_PLAYBILL_NAME)));
            pageLoadedBean.setTest_item_id(dataNode.getChildNodeValue(P_TEST_ITEM_ID));
            pageLoadedBean.setTest_item_tag(dataNode.getChildNodeValue(P_TEST_ITEM_TAG));
        }
        XulLog.i(TAG, "bigData report:page loaded,params:pageLoadedBean -->" + pageLoadedBean.toString());
        stcPage.pageLoaded(pageLoadedBean);
    }

    /**
     * 上报page_pause事件
     *
     * @param object PageEventInfo 上报所需参数
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PAGE_PAUSE, mode = XulThreadMode.MAIN)
    private void reportPagePause(Object object) {
        // Pause carries no payload fields; it only needs the page's STCPage.
        if (!needReport || !(object instanceof CommonActivity.PageEventInfo)) {
            return;
        }
        CommonActivity.PageEventInfo pageEventInfo = (CommonActivity.PageEventInfo) object;
        WeakReference<STCPage> stcPageWeakReference = pageEventInfo.stcPageWeakReference;
        if (stcPageWeakReference == null) {
            return;
        }
        STCPage stcPage = stcPageWeakReference.get();
        XulLog.i(TAG, "bigData report: page pause");
        stcPage.pagePause();
    }

    /**
     * 上报page_leave事件
     *
     * @param object PageEventInfo 上报所需参数
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PAGE_LEAVE, mode = XulThreadMode.MAIN)
    private void reportPageLeave(Object object) {
        // Leave checks both the weak reference and its referent, so a collected page ends the call
        // quietly.
        if (!needReport || !(object instanceof CommonActivity.PageEventInfo)) {
            return;
        }
        CommonActivity.PageEventInfo pageEventInfo = (CommonActivity.PageEventInfo) object;
        WeakReference<STCPage> stcPageWeakReference = pageEventInfo.stcPageWeakReference;
        if (stcPageWeakReference == null) {
            return;
        }
        STCPage stcPage = stcPageWeakReference.get();
        if (stcPage == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: page leave");
        stcPage.pageLeave();
    }

    /**
     * 初始化播放器
     *
     * @param object XulDataNode 上报所需参数
     */
    @XulSubscriber(tag = CommonMessage.EVENT_INIT_PLAY_ACTION, mode = XulThreadMode.ASYNC)
    private void initPlayAction(Object object) {
        // Starts or refreshes a playback session. The payload must be a XulDataNode, and nothing
        // happens while needReport is false.
        if (!needReport || !(object instanceof XulDataNode)) {
            return;
        }
        XulDataNode reportData = (XulDataNode) object;
        // This fresh instance becomes this.playParams on the first call, and it is the one handed
        // to STCPlayAction.newInstance whenever the tracker has to be created.
        PlayParams playParams = createPlayParams(reportData);
        // The first call keeps the new object. Later calls copy the new values field by field into
        // the existing one, so the object already stored keeps its identity.
        if (this.playParams == null) {
            this.playParams = playParams;
        } else {
            updatePlayParams(reportData);
        }
        // The tracker is built only once per session. Further initPlayAction calls before
        // onRelease update the parameters but never create a second tracker.
        if (stcPlayAction == null) {
            XulLog.i(TAG, "bigData report: init PlayAction,playParams: " + playParams.toString() + ",stcPlayAction: " + stcPlayAction);
            stcPlayAction = STCPlayAction.newInstance(playParams);
        }
    }

    //创建PlayParams对象
    private PlayParams createPlayParams(XulDataNode reportData) {
        // Maps the payload children onto a new PlayParams. The video type is resolved from its
        // name, and the two playbill times are parsed into longs.
        String videoTypeString = reportData.getChildNodeValue(P_VIDEO_TYPE);
        VideoType videoType;
        // Enum.valueOf throws IllegalArgumentException for a name outside the enum and
        // NullPointerException for a null name. Both cases fall back to VideoType.NULL, so a
        // missing or unknown video_type never aborts the session.
        try {
            videoType = VideoType.valueOf(videoTypeString);
        } catch (IllegalArgumentException | NullPointerException e) {
            //为null,videoTypeString不和videoType匹配，不在枚举范围内
            videoType = VideoType.NULL;
        }
        String playbillStartTimeString = reportData.getChildNodeValue(P_PLAYBILL_START_TIME);
        String playbillLengthString = reportData.getChildNodeValue(P_PLAYBILL_LENGTH);

        // The argument order must match the PlayParams constructor. Most arguments are Strings, so
        // swapping two of them would still compile and quietly file values under the wrong fields.
        return new PlayParams(
                reportData.getChildNodeValue(P_ASSET_ID),
                reportData.getChildNodeValue(P_CATEGORY_ID),
                reportData.getChildNodeValue(P_VIDEO_ID),
                videoType,
                reportData.getChildNodeValue(P_EPISODE_ID),
                reportData.getChildNodeValue(P_MEDIA_ID),
                XulUtils.tryParseLong(playbillStartTimeString),
                XulUtils.tryParseLong(playbillLengthString),
                reportData.getChildNodeValue(P_VIDEO_NAME),
                reportData.getChildNodeValue(P_PLAYBILL_NAME),
                reportData.getChildNodeValue(P_EVENT_STATUS),
                reportData.getChildNodeValue(P_REPORT_PAGE_ID)
        );
    }

    /**
     * 更新播放信息
     *
     * @param object XulDataNode 上报所需参数
     */
    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_PLAY_PARAMS, mode = XulThreadMode.ASYNC)
    private void updatePlayParams(Object object) {
        // Without an active session there is nothing to update, so both posted updates and direct
        // calls are ignored.
        if (playParams == null) {
            return;
        }
        // A null payload blanks every field to "", 0 or VideoType.NULL. onRelease relies on this
        // to clear the session data before dropping the object.
        if (object == null) {
            playParams.asset_id = "";
            playParams.category_id = "";
            playParams.video_id = "";
            playParams.video_type = VideoType.NULL;
            playParams.episode_id = "";
            playParams.media_id = "";
            playParams.playbill_start_time = 0;
            playParams.playbill_length = 0;
            playParams.video_name = "";
            playParams.playbill_name = "";
            playParams.event_status = "";
            playParams.page_id = "";
            return;
        }
        // Any non-null payload that is not a XulDataNode is ignored and leaves the current values
        // untouched.
        if (!(object instanceof XulDataNode)) {
            return;
        }
        XulDataNode reportData = (XulDataNode) object;
        // Parses the payload into a new instance and copies each field across, instead of
        // replacing the reference. Adding a field to PlayParams means adding both a copy line here
        // and a blanking line above.
        PlayParams newPlayParams = createPlayParams(reportData);
        playParams.asset_id = newPlayParams.asset_id;
        playParams.category_id = newPlayParams.category_id;
        playParams.video_id = newPlayParams.video_id;
        playParams.video_type = newPlayParams.video_type;
        playParams.episode_id = newPlayParams.episode_id;
        playParams.media_id = newPlayParams.media_id;
        playParams.playbill_start_time = newPlayParams.playbill_start_time;
        playParams.playbill_length = newPlayParams.playbill_length;
        playParams.video_name = newPlayParams.video_name;
        playParams.playbill_name = newPlayParams.playbill_name;
        playParams.event_status = newPlayParams.event_status;
        playParams.page_id = newPlayParams.page_id;
        XulLog.i(TAG, "bigData report: update PlayParams,updated result：" + " --> " + playParams.toString());
    }

    /**
     * 用户状态改变时调用
     *
     * @param userId String 用户id
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_USER_CHANGED, mode = XulThreadMode.ASYNC)
    private void onReportUserChanged(Object userId) {
        // Only a String user id is accepted. STCBigData.updateUserInfo is static, so no page or
        // playback session is needed.
        if (!needReport || !(userId instanceof String)) {
            return;
        }
        XulLog.i(TAG, "bigData report: user change,params: userId --> " + userId);
        STCBigData.updateUserInfo((String) userId);
    }

    /**
     * app启动完成上报
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_APP_STARTUP, mode = XulThreadMode.ASYNC)
    private void onAppStartupComplete(Object object) {
        // Both times are parsed from the payload, but only the startup time is passed to
        // STCBigData; the ad time appears only in the log line.
        if (!needReport || !(object instanceof XulDataNode)) {
            return;
        }
        XulDataNode appStartUpNode = (XulDataNode) object;
        String app_startup_time = appStartUpNode.getChildNodeValue(P_APP_STARTUP_TIME);
        String app_ad_time = appStartUpNode.getChildNodeValue(P_APP_AD_TIME);
        long startUpTime = XulUtils.tryParseLong(app_startup_time);
        long adTime = XulUtils.tryParseLong(app_ad_time);
        XulLog.i(TAG, "bigData report: app startup,params: startUpTime -->" + startUpTime + "，adTime -->" + adTime);
        STCBigData.sendStartUpData(startUpTime);
    }

    /**
     * 错误上报
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_ERROR, mode = XulThreadMode.ASYNC)
    private void onReportError(Object object) {
        // The payload is an error code string, which is used to look up both the error text and
        // the error type.
        if (!needReport || !(object instanceof String)) {
            return;
        }
        String code = (String) object;
        // A code with no registered info returns null, and then nothing is sent.
        String error = ApplicationException.getErrorInfo(code);
        if (error != null) {
            // The message is the text before the first full-width comma, and the whole text is
            // kept as the detail. Example: "abc，def" gives message "abc". When the text starts
            // with that comma the first piece is empty, so the message falls back to the whole
            // text.
            String[] split = error.split("，");
            String message = split[0];
            if (TextUtils.isEmpty(message)) {
                message = error;
            }
            ErrorBean errorBean = new ErrorBean(ApplicationException.getErrorType(code), code, message, error);
            XulLog.i(TAG, "need bigData report: error");
            STCBigData.sendErrorData(errorBean);
        }
    }

    /**
     * 记录开始请求api时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_START_API, mode = XulThreadMode.ASYNC)
    private void onReportStartApi(Object object) {
        // The timing handlers below share one guard: needReport must be on and initPlayAction must
        // already have created stcPlayAction. Events that arrive before init or after release are
        // silently lost.
        if (!needReport || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player start api");
        // Marks the start of the API request; onReportEndApi marks its end.
        stcPlayAction.startApi();
    }

    /**
     * 记录结束请求api时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_END_API, mode = XulThreadMode.ASYNC)
    private void onReportEndApi(Object object) {
        if (!needReport || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player end api");
        stcPlayAction.endApi();
    }

    /**
     * 记录初始化播放器开始时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_START_PREPARE, mode = XulThreadMode.ASYNC)
    private void onStartPrepare(Object object) {
        if (!needReport || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player start prepare");
        // The start and end prepare events bracket player initialisation, like the two API events
        // above.
        stcPlayAction.startPrepare();
    }

    /**
     * 记录初始化播放器结束时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_END_PREPARE, mode = XulThreadMode.ASYNC)
    private void onEndPrepare(Object object) {
        if (!needReport || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player end prepare");
        stcPlayAction.endPrepare();
    }

    /**
     * 记录第一次开始播放时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_START_PLAY, mode = XulThreadMode.ASYNC)
    private void onStartPlay(Object object) {
        if (!needReport || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player start play");
        // Marks the first start of playback in the session.
        stcPlayAction.startPlay();
    }

    /**
     * 记录开始暂停时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_STAR_PAUSE, mode = XulThreadMode.ASYNC)
    private void onStarPause(Object currentPosition) {
        // Handlers that pass a position need a Long payload. An Integer or a String position fails
        // the instanceof check and drops the event.
        if (!needReport || !(currentPosition instanceof Long) || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player star pause,params:currentPosition --> " + currentPosition.toString());
        stcPlayAction.startPause((Long) currentPosition);
    }

    /**
     * 记录结束暂停时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_END_PAUSE, mode = XulThreadMode.ASYNC)
    private void onEndPause(Object object) {
        if (!needReport || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player end pause ");
        // End-pause takes no position, while start-pause requires one.
        stcPlayAction.endPause();
    }

    /**
     * 记录开始缓冲时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_START_BUFFER, mode = XulThreadMode.ASYNC)
    private void onStartBuffer(Object object) {
        if (!needReport || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player startBuffer");
        // Start-buffer takes no position; end-buffer below requires a Long.
        stcPlayAction.startBuffer();
    }

    /**
     * 记录结束缓冲时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_END_BUFFER, mode = XulThreadMode.ASYNC)
    private void onEndBuffer(Object currentPosition) {
        if (!needReport || !(currentPosition instanceof Long) || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player endBuffer,params:currentPosition --> " + currentPosition.toString());
        // Passes the playback position at which buffering ended.
        stcPlayAction.endBuffer((Long) currentPosition);
    }

    /**
     * 记录开始拖动时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_START_DRAG, mode = XulThreadMode.ASYNC)
    private void onStartDrag(Object currentPosition) {
        if (!needReport || !(currentPosition instanceof Long) || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player startDrag,params:currentPosition --> " + currentPosition.toString());
        // The drag events need the position on both start and end.
        stcPlayAction.startDrag((Long) currentPosition);
    }

    /**
     * 记录结束拖动时间
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_END_DRAG, mode = XulThreadMode.ASYNC)
    private void onEndDrag(Object currentPosition) {
        if (!needReport || !(currentPosition instanceof Long) || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player endDrag,params:currentPosition --> " + currentPosition.toString());
        stcPlayAction.endDrag((Long) currentPosition);
    }

    /**
     * error
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_ERROR, mode = XulThreadMode.ASYNC)
    private void onError(Object currentPosition) {
        if (!needReport || !(currentPosition instanceof Long) || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player error,params:currentPosition --> " + currentPosition.toString());
        // Player errors pass the current position to the tracker.
        stcPlayAction.error((Long) currentPosition);
    }

    /**
     * complete
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_COMPLETE, mode = XulThreadMode.ASYNC)
    private void onComplete(Object currentPosition) {
        if (!needReport || !(currentPosition instanceof Long) || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player complete,params:currentPosition --> " + currentPosition.toString());
        // Completion passes the final position to the tracker.
        stcPlayAction.complete((Long) currentPosition);
    }

    /**
     * close stcPlayAction
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REPORT_PLAYER_RELEASE, mode = XulThreadMode.ASYNC)
    private void onRelease(Object currentPosition) {
        if (!needReport || !(currentPosition instanceof Long) || stcPlayAction == null) {
            return;
        }
        XulLog.i(TAG, "bigData report: player release,params:currentPosition --> " + currentPosition.toString());
        // The order matters here: close the tracker, then blank playParams, then drop both
        // references.
        stcPlayAction.close((Long) currentPosition);
        //更新播放信息
        updatePlayParams(null);

        // The reference is cleared only after updatePlayParams(null) has run, because that method
        // returns early when playParams is null. Reversing these steps would skip the blanking.
        playParams = null;
        stcPlayAction = null;
    }
}
