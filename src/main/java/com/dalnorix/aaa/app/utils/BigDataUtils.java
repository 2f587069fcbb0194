/*
 * Defines the key strings for big-data statistics reports, groups them into per-report key lists
 * filled once by the static initializer, and posts report events through XulMessageCenter. No
 * method in this class reads the lists, so whatever consumes them depends on their contents and
 * insertion order as set below. postEvent wraps an address and one string pair into a message
 * tagged with the event id, and posts it only while AppFunction.FUNCTION_ENABLE_BIGDATA_REPORT is
 * on.
 */
package com.dalnorix.aaa.app.utils;

import android.util.Pair;

import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.xulapp.message.XulMessageCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Function: 大数据统计上报工具类
 */
public final class BigDataUtils {

    /**
     * 视频播放类型
     */
    public enum VideoType {
        /**
         * Declaration order fixes the ordinals VOD 0, PLAYBACK 1, LIVE 2 and TIMESHIFT 3, which
         * line up with the numeric codes noted beside VIDEO_TYPE in playDataKey; reordering the
         * constants would change those ordinals.
         */
        VOD,        // 点播
        PLAYBACK,   // 回看/时移
        LIVE,       // 直播
        TIMESHIFT   // 时移
    }

    /**
     * Each constant's value is the literal key string placed in whichever lists below hold it;
     * changing a value changes every such list, while renaming the constant changes nothing in the
     * lists.
     */
    public static final String USER_ID = "user_id";
    public static final String REGION_CODE = "region_code";
    public static final String ADDRESS = "address";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String PLATFORMI_D = "platformi_d";
    public static final String REPORT_URL = "report_url";
    public static final String SP_ID = "sp_id";

    /**
     * Page keys; PAGE_ID, VIDEO_ID, ASSET_ID and others from this block are reused by the play,
     * pay and event lists through the same constants, so a change here reaches all of them.
     */
    public static final String PAGE_ID = "page_id";
    public static final String PAGE_TYPE = "page_type";
    public static final String EVENT_SOURCE = "event_source";
    public static final String ASSET_ID = "asset_id";
    public static final String CATEGORY_ID = "category_id";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_NAME = "video_name";
    public static final String VIDEO_SUB_NAME = "video_sub_name";
    public static final String TEST_ITEM_ID = "test_item_id";
    public static final String TEST_ITEM_TAG = "test_item_tag";
    public static final String RECOMMEND_CODE = "recommend_code";
    public static final String EPISODE_ID = "episode_id";
    public static final String MEDIA_ID = "media_id";
    public static final String PLAYBILL_START_TIME = "playbill_start_time";
    public static final String PLAYBILL_LENGTH = "playbill_length";
    public static final String PLAYBILL_NAME = "playbill_name";
    public static final String AUTH_STATE = "auth_state";
    public static final String SPECIAL_ID = "special_id";
    public static final String SPECIAL_NAME = "special_name";
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_NAME = "product_name";
    public static final String CURRENT_PAGE_REPORT_NAME = "current_page_report_name";
    public static final String LAST_PAGE_REPORT_NAME = "last_page_report_name";

    public static final String VIDEO_TYPE = "video_type";
    public static final String EVENT_STATUS = "event_status";
    /**
     * These two values are camelCase, unlike the snake_case keys around them, and are stored
     * exactly as spelled.
     */
    public static final String CURRENTPOSITION = "currentPosition";
    public static final String ENDDRAGPOSITION = "endDragPosition";

    public static final String ERROR_TYPE = "error_type";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_DESC = "error_desc";
    public static final String ERROR_INFO = "error_info";

    public static final String BOOT_APP_START = "boot_app_start";
    public static final String BOOT_AD_START = "boot_ad_start";
    public static final String BOOT_AD_END = "boot_ad_end";
    public static final String BOOT_APP_END = "boot_app_end";
    public static final String DURATION = "duration";
    public static final String ADDURATION = "adDuration";

    public static final String MEDIA_PLAYER_PAGEID = "media_player_pagetype";

    public static final String EVENT_AD_PROCESS_STATUS = "ad_process_status";
    public static final String EVENT_AD_POSITION_ID = "ad_position_id";
    public static final String EVENT_AD_CONTENT_ID = "ad_content_id";
    public static final String EVENT_TARGET_PAGE= "event_target";

    // 应用下载
    public static final String EVENT_APP_DOWNLOAD_PAGE_TYPE = "page_type";
    /**
     * The download block reuses strings: its page_type equals PAGE_TYPE, and its error_code and
     * error_info equal ERROR_CODE and ERROR_INFO, so a key string alone cannot show which of those
     * constants put it in a list.
     */
    public static final String EVENT_APP_DOWNLOAD_APP_NAME = "app_name";
    public static final String EVENT_APP_DOWNLOAD_APP_VERSION = "version";
    public static final String EVENT_APP_DOWNLOAD_STATUS = "download_status";
    public static final String EVENT_APP_DOWNLOAD_SPEED = "download_speed";
    public static final String EVENT_APP_DOWNLOAD_ERROR_CODE = "error_code";
    public static final String EVENT_APP_DOWNLOAD_ERROR_INFO = "error_info";

    // 订购上报
    public static final String EVENT_PAY_ORDER_ID = "order_id";
    public static final String EVENT_PAY_STATUS = "pay_status";
    public static final String EVENT_PAY_P_NAME = "p_name";
    public static final String EVENT_PAY_P_ID = "p_id";
    public static final String EVENT_PAY_PRICE = "price";
    public static final String EVENT_PAY_P_TYPE = "product_type";
    public static final String EVENT_PAY_DIS_PRICE = "dis_price";
    public static final String EVENT_PAY_ORDER_CREATE_TIME = "order_create_time";
    public static final String EVENT_PAY_PROCESS_STATUS = "pay_process_status";
    public static final String EVENT_PAY_REASON = "pay_fail_reason";
    public static final String EVENT_PAY_ORDER_SOURCE = "source_page";
    public static final String EVENT_PAY_ACTIVITY_ID = "activity_id";
    public static final String EVENT_PAY_ACTIVITY_NAME = "activity_name";

    // 搜索
    public static final String EVENT_SEARCH_KEY = "search_key";
    public static final String EVENT_SEARCH_RESULT_KEY = "result_key";

    // app install
    public static final String EVENT_APP_INSTALL_APP_NAME = "app_name";
    /**
     * The install app_name just above is the same string as the download app_name, while the
     * install error keys have their own install_ prefixed strings.
     */
    public static final String EVENT_APP_INSTALL_RUNNING_VERSION = "running_version";
    public static final String EVENT_APP_INSTALL_DOWNLOADED_VERSION = "downloaded_version";
    public static final String EVENT_APP_INSTALL_STATUS = "install_status";
    public static final String EVENT_APP_INSTALL_ERROR_CODE = "install_error_code";
    public static final String EVENT_APP_INSTALL_ERROR_INFO = "install_error_info";

    /**
     * One list per report kind, each public, static and mutable, filled in the static block in the
     * order shown; a string may sit in several lists, since the lists share constants.
     */
    public static List<String> initDataKey = new ArrayList<>();
    public static List<String> pageDataKey = new ArrayList<>();
    public static List<String> playDataKey = new ArrayList<>();
    public static List<String> errorDataKey = new ArrayList<>();
    public static List<String> startDataKey = new ArrayList<>();
    public static List<String> eventAdKey = new ArrayList<>();
    public static List<String> eventAppDownloadKey = new ArrayList<>();
    public static List<String> eventPayKey = new ArrayList<>();
    public static List<String> eventSearchKey = new ArrayList<>();
    public static List<String> eventAppInstallKey = new ArrayList<>();

    static {

        // This block runs once during class initialisation, which completes before any other class
        // can read these lists, so they are already full whenever they are accessed.
        initDataKey.add(USER_ID);
        initDataKey.add(REGION_CODE);
        initDataKey.add(LATITUDE);
        initDataKey.add(LONGITUDE);
        initDataKey.add(PLATFORMI_D);
        initDataKey.add(REPORT_URL);
        initDataKey.add(SP_ID);

        // 23 keys in this order: page identity and source, content and test-item ids, playbill and
        // auth fields, then special, product and page-report names.
        pageDataKey.add(PAGE_ID);
        pageDataKey.add(PAGE_TYPE);
        pageDataKey.add(EVENT_SOURCE);
        pageDataKey.add(ASSET_ID);
        pageDataKey.add(CATEGORY_ID);
        pageDataKey.add(VIDEO_ID);
        pageDataKey.add(VIDEO_NAME);
        pageDataKey.add(VIDEO_SUB_NAME);
        pageDataKey.add(TEST_ITEM_ID);
        pageDataKey.add(TEST_ITEM_TAG);
        pageDataKey.add(RECOMMEND_CODE);

        pageDataKey.add(EPISODE_ID);
        pageDataKey.add(MEDIA_ID);
        pageDataKey.add(PLAYBILL_START_TIME);
        pageDataKey.add(PLAYBILL_LENGTH);
        pageDataKey.add(PLAYBILL_NAME);
        pageDataKey.add(AUTH_STATE);

        pageDataKey.add(SPECIAL_ID);
        pageDataKey.add(SPECIAL_NAME);
        pageDataKey.add(PRODUCT_ID);
        pageDataKey.add(PRODUCT_NAME);
        pageDataKey.add(CURRENT_PAGE_REPORT_NAME);
        pageDataKey.add(LAST_PAGE_REPORT_NAME);

        // playDataKey repeats many page keys but adds VIDEO_TYPE, EVENT_STATUS and the two
        // position keys, and leaves out PAGE_TYPE and EVENT_SOURCE.
        playDataKey.add(ASSET_ID);
        playDataKey.add(CATEGORY_ID);
        playDataKey.add(VIDEO_ID);
        playDataKey.add(VIDEO_TYPE);      // 0：点播，1：回看 2：直播 3：时移
        playDataKey.add(EPISODE_ID);
        playDataKey.add(MEDIA_ID);
        playDataKey.add(PLAYBILL_START_TIME);
        playDataKey.add(PLAYBILL_LENGTH);
        playDataKey.add(VIDEO_NAME);
        playDataKey.add(VIDEO_SUB_NAME);
        playDataKey.add(PLAYBILL_NAME);
        playDataKey.add(EVENT_STATUS);
        playDataKey.add(PAGE_ID);
        playDataKey.add(CURRENTPOSITION);
        playDataKey.add(ENDDRAGPOSITION);
        playDataKey.add(SPECIAL_ID);
        playDataKey.add(SPECIAL_NAME);

        errorDataKey.add(ERROR_TYPE);
        errorDataKey.add(ERROR_CODE);
        errorDataKey.add(ERROR_DESC);
        errorDataKey.add(ERROR_INFO);

        startDataKey.add(BOOT_APP_START);
        startDataKey.add(BOOT_AD_START);
        startDataKey.add(BOOT_AD_END);
        startDataKey.add(BOOT_APP_END);
        startDataKey.add(DURATION);
        startDataKey.add(ADDURATION);

        // From here on every event list includes both EVENT_TARGET_PAGE and PAGE_ID, so each event
        // list carries the event_target and page_id keys.
        eventAdKey.add(EVENT_TARGET_PAGE);
        eventAdKey.add(EVENT_AD_CONTENT_ID);
        eventAdKey.add(EVENT_AD_POSITION_ID);
        eventAdKey.add(EVENT_AD_PROCESS_STATUS);
        eventAdKey.add(PAGE_ID);

        eventAppDownloadKey.add(EVENT_TARGET_PAGE);
        eventAppDownloadKey.add(EVENT_APP_DOWNLOAD_PAGE_TYPE);
        eventAppDownloadKey.add(EVENT_APP_DOWNLOAD_APP_NAME);
        eventAppDownloadKey.add(EVENT_APP_DOWNLOAD_APP_VERSION);
        eventAppDownloadKey.add(EVENT_APP_DOWNLOAD_STATUS);
        eventAppDownloadKey.add(EVENT_APP_DOWNLOAD_SPEED);
        eventAppDownloadKey.add(EVENT_APP_DOWNLOAD_ERROR_CODE);
        eventAppDownloadKey.add(EVENT_APP_DOWNLOAD_ERROR_INFO);
        eventAppDownloadKey.add(PAGE_ID);

        // eventPayKey starts with order and payment fields, then adds page and content context,
        // activity fields and the source page; of the two page-report names it takes only
        // LAST_PAGE_REPORT_NAME.
        eventPayKey.add(EVENT_PAY_ORDER_ID);
        eventPayKey.add(EVENT_TARGET_PAGE);
        eventPayKey.add(EVENT_PAY_STATUS);
        eventPayKey.add(EVENT_PAY_P_NAME);
        eventPayKey.add(EVENT_PAY_P_ID);
        eventPayKey.add(EVENT_PAY_PRICE);
        eventPayKey.add(EVENT_PAY_P_TYPE);
        eventPayKey.add(EVENT_PAY_DIS_PRICE);
        eventPayKey.add(EVENT_PAY_ORDER_CREATE_TIME);
        eventPayKey.add(EVENT_PAY_PROCESS_STATUS);
        eventPayKey.add(EVENT_PAY_REASON);
        eventPayKey.add(LAST_PAGE_REPORT_NAME);

        eventPayKey.add(PAGE_ID);
        eventPayKey.add(VIDEO_ID);
        eventPayKey.add(VIDEO_NAME);
        eventPayKey.add(ASSET_ID);
        eventPayKey.add(CATEGORY_ID);
        eventPayKey.add(EVENT_PAY_ACTIVITY_ID);
        eventPayKey.add(EVENT_PAY_ACTIVITY_NAME);
        eventPayKey.add(EVENT_PAY_ORDER_SOURCE);

        // The search list holds only the query and result keys plus the two page keys.
        eventSearchKey.add(EVENT_TARGET_PAGE);
        eventSearchKey.add(EVENT_SEARCH_KEY);
        eventSearchKey.add(EVENT_SEARCH_RESULT_KEY);
        eventSearchKey.add(PAGE_ID);

        // Install keys follow the download list's shape, with running and downloaded versions in
        // place of a single version, and no page_type or speed.
        eventAppInstallKey.add(EVENT_TARGET_PAGE);
        eventAppInstallKey.add(EVENT_APP_INSTALL_APP_NAME);
        eventAppInstallKey.add(EVENT_APP_INSTALL_RUNNING_VERSION);
        eventAppInstallKey.add(EVENT_APP_INSTALL_DOWNLOADED_VERSION);
        eventAppInstallKey.add(EVENT_APP_INSTALL_STATUS);
        eventAppInstallKey.add(EVENT_APP_INSTALL_ERROR_CODE);
        eventAppInstallKey.add(EVENT_APP_INSTALL_ERROR_INFO);
        eventAppInstallKey.add(PAGE_ID);
    }

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated from outside.
     */
    private BigDataUtils(){}

    /**
     * 发送一个事件
     * @param behaviorAddress
     * @param EVENT
     * @param map
     */
    public static void postEvent(String behaviorAddress, int EVENT, Pair<String, String> map){
        // When the report flag is off the call returns without posting, and callers get no sign
        // that the event was dropped.
        if (AppFunction.FUNCTION_ENABLE_BIGDATA_REPORT){
            // The message data is a nested Pair whose first is behaviorAddress and whose second is
            // the caller's pair passed as map, with EVENT as the tag; a receiver has to unpack it
            // in that shape.
            Pair<String, Pair<String, String>> postPair = new Pair<String, Pair<String, String>>(behaviorAddress, map);
            XulMessageCenter.buildMessage().setTag(EVENT).setData(postPair).post();
        }
    }
}
