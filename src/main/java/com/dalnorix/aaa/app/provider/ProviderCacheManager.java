/*
 * Keeps provider-level caches behind static methods on one instance created when the class loads.
 * There are three stores: an in-process map for temporary values, a persistent cache domain for
 * strings, maps, data nodes and other objects, and a separate user info domain. Each static method
 * forwards to one store on that instance, so a key needs to be unique within the store it is used
 * with. The string constants at the end are the keys callers pass in.
 */
package com.dalnorix.aaa.app.provider;

import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.aaa.app.config.VersionAdaptation;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;

import java.util.HashMap;
import java.util.Map;

/**
 * ProviderCacheManager
 * 一些和provider有关的缓存，使用静态字符串作为key，使用的时候需要确保不会产生key的重复
 */
public class ProviderCacheManager {
    /**
     * Created when the class loads, which also builds the cache domains, so any static call works
     * without setup.
     */
    static ProviderCacheManager _instance = new ProviderCacheManager();
    /**
     * Lives only in memory for the life of the process, unlike the persistent domain.
     */
    HashMap<String, Object> _tmpCache = new HashMap<String, Object>();

    /**
     * Its memory limit is 2 * 1024 * 1024 = 2097152.
     */
    XulCacheDomain _memCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PROVIDER_MEMORY)
            .setDomainFlags(131072)
            .setMaxMemorySize(2 * 1024 * 1024)
            .build();

    XulCacheDomain _persistentCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PROVIDER_PERSISTENT)
            .setDomainFlags(65553)
            .build();

    XulCacheDomain _userInfoCache;

    public ProviderCacheManager() {
        // When the NMGGD adaptation matches, the user info domain gets the same flags as the
        // persistent domain; otherwise it uses this default.
        int domainFlag = 917505;
        if (VersionAdaptation.match(VersionAdaptation.Adaptation.NMGGD)) {
            domainFlag = 65553;
        }
        _userInfoCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_USER_INFO)
                .setDomainFlags(domainFlag)
                .build();
    }


    /**
     * All persistent methods share _persistentCache, so the same key used through two of them
     * refers to one entry.
     */
    public static void persistentString(String cacheKey, String cacheData) {
        _instance._persistentCache.put(cacheKey, cacheData);
    }

    public static String loadPersistentString(String cacheKey) {
        return _instance._persistentCache.getAsString(cacheKey);
    }

    public static void persistentXulDataNode(String cacheKey, XulDataNode node) {
        _instance._persistentCache.put(cacheKey, node);
    }

    public static void persistentMap(String cacheKey, Map cacheData) {
        _instance._persistentCache.put(cacheKey, cacheData);
    }

    /**
     * The cast throws ClassCastException if the object stored under the key is not a Map.
     */
    public static Map loadPersistentMap(String cacheKey) {
        return (Map) _instance._persistentCache.getAsObject(cacheKey);
    }

    public static XulDataNode loadPersistentXulDataNode(String cacheKey) {
        return (XulDataNode) _instance._persistentCache.getAsObject(cacheKey);
    }

    public static void cacheString(String cacheKey, String string) {
        _instance._tmpCache.put(cacheKey, string);
    }

    /**
     * Throws ClassCastException when the key holds a non-String stored through cacheObject.
     */
    public static String getCachedString(String cacheKey) {
        return (String) _instance._tmpCache.get(cacheKey);
    }

    public static <T> void cacheObject(String cacheKey, T obj) {
        _instance._tmpCache.put(cacheKey, obj);
    }

    /**
     * The cast is not checked here; a wrong T fails with ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCachedObject(String cacheKey) {
        return (T) _instance._tmpCache.get(cacheKey);
    }

    public static <T> void savePersistentObject(String cacheKey, T obj) {
        _instance._persistentCache.put(cacheKey, obj);
    }

    public static void removePersistentCache(String cacheKey) {
        _instance._persistentCache.remove(cacheKey);
    }

    /**
     * The lifetime is set on the domain registered under CACHE_ID_USER_INFO, the id _userInfoCache
     * was built with, before the node is stored under USER_INFO; if no such domain is found only
     * the put happens.
     */
    public static void saveUserInfo(XulDataNode userInfoNode, long timestamp) {
        XulCacheDomain cacheDomain = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_USER_INFO);
        if (cacheDomain != null) {
            cacheDomain.setLifeTime(timestamp);
        }
        _instance._userInfoCache.put(USER_INFO, userInfoNode);
    }

    /**
     * Returns null when nothing is stored or when the read or cast throws; the exception is only
     * printed.
     */
    public static XulDataNode loadUserInfo() {
        XulDataNode userInfo = null;
        try {
            userInfo = (XulDataNode) _instance._userInfoCache.getAsObject(USER_INFO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * Clears the whole user info domain, not just the USER_INFO entry.
     */
    public static void removeUserInfo() {
        _instance._userInfoCache.clear();
    }

    //下面都是key定义
    public static final String LOG_UPLOAD_URL = "log_upload_url";
    /**
     * Apart from USER_INFO, these keys are for callers to pass to the static methods above, each
     * with the store it belongs to.
     */
    public static final String USER_CENTER_NAME = "user_center_name";
    public static final String USER_AVATAR_DEFAULT = "user_avatar_default";
    public static final String BOSS_RECHARGE_HOST = "boss_recharge_host";
    public static final String TERMINAL_DEFAULT_CHANNEL_ASSET_ID = "terminal_default_channel_asset_id";
    public static final String CHANNEL_CLASS = "channel_and_class";

    public static final String N1A_JSON = "n1a_json";

    public static final String CACHE_AREA_CODE = "cache_area_code";

    public static final String CACHE_BOOT_AD_INFO = "cache_boot_ad_info";
    /**
     * 首页视频id
     */
    public static final String ID_MAIN_LIVE_MEDIA_INFO = "home_media";
    /**
     * 首页选中的按钮id
     */
    public static final String ID_MAIN_PAGE_ID = "main_page_id";
    /**
     * 产品包的列表key
     */
    public static final String PRODUCT_LIST_NAME = "product_list_name";
    public static final String UNIPAY_HOST = "unipay_host";
    /**
     * public params
     */
    public static final String PUBLIC_PARAMS = "pub_params";
    public static final String VIDEO_PLAYER_TIMEOUT = "video_player_timeout";
    public static final String MAIN_PAGE_DEFAULT_MEDIA_ID = "main_page_default_media_id";

    public static final String WEIXIN_QRCODE_COUNT_DOWN = "weixin_qrcode_count_down";    //微信续费订购二维码倒计时
    /**
     * The only key the user info helpers use inside _userInfoCache.
     */
    public static final String USER_INFO = "user_info";                                    //用户信息
    public static final String PRODUCT_ORDERED_CORNER_MARK = "product_ordered_corner_mark";    //已经订购的产品包角标
    public static final String FREE_PLAY_TIME_SECOND = "free_play_time_second";        //剩余免费播放秒数
    public static final String RECHARGE_MONEY_SCOPE = "recharge_money_scope";        //余额充值金额范围
    public static final String BASE_PRODUCT_ID = "base_product_id";                //判断余额充值时，赠送大礼包类型时的基础产品包
    public static final String BASE_BOSS_ARREARAGE = "base_boss_arrearage";
    public static final String SMART_CARD_ID = "smart_card_id";
    public static final String DEVICE_ID = "device_id";
    public static final String CACHE_MEDIA_QUALITY_MAP = "media_quality_map";

    public static final String SPARE_CHECK_URL = "spare_check_url";
    public static final String SPARE_CHECK_INTERVAL = "spare_check_interval";

    public static final String UPGRADE_INFO = "upgrade_info";            //升级信息
    public static final String UPGRADE_URL = "upgrade_url";              //主动升级的 URl

    public static final String TERMINAL_CHECK_APP_UPDATE_RATE_TIME = "terminal_check_app_update_rate_time";
}
