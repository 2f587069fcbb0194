/*
 * Integer identifiers for caches. The fixed caches sit just above 0x2000 (8192), while the user
 * data and channel caches use values built on multiples of 0x10000000, far from that low range.
 */
package com.dalnorix.aaa.app;

public class CommonCacheId {

    /**
     * The low ids are offsets from this base, so moving the base shifts the API, provider, config,
     * user info and report cache ids together.
     */
    private static final int CACHE_ID_BASE = 0x2000;//8192

    // request cache
    public static final int CACHE_ID_API = CACHE_ID_BASE + 1;//8193
    // memory cache
    public static final int CACHE_ID_PROVIDER_MEMORY = CACHE_ID_BASE + 2;
    // persistent cache
    public static final int CACHE_ID_PROVIDER_PERSISTENT = CACHE_ID_BASE + 3;

    //ott config
    public static final int CACHE_ID_OTT_CONFIG = CACHE_ID_BASE + 4;

    //user info
    public static final int CACHE_ID_USER_INFO = CACHE_ID_BASE + 5;//8197

    //上报请求的缓存
    public static final int CACHE_ID_REPORT_DATA = CACHE_ID_BASE + 9;//8201

    //收藏频道的缓存
    public static final int CACHE_ID_USER_CHANNEL_COLLECT  = 0x60000000;

    //最常看频道的缓存
    public static final int CACHE_ID_USER_CHANNEL_OFTEN = 0x60000001;


    //历史记录CACHEID
    public static final int CACHE_ID_USER_HISTORY_BASE = 0x10000000;

    //收藏夹CACHEID
    public static final int CACHE_ID_USER_FAVORITES_BASE = 0x20000000;

    //预约CACHEID
    public static final int CACHE_ID_USER_APPOINTMENTS_BASE =  0x40000000;

    //频道预览CACHEID
    public static final int CACHE_ID_PREVIEW_CHANNEL =  0x70000000;

    //关注CACHEID
    public static final int CACHE_ID_USER_FOLLOWS_BASE =  0x30000000;

    //播放列表CACHEID
    public static final int CACHE_ID_USER_PLAYLIST_BASE =  0x50000000;

    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            hashCode();
        }
    };
}
