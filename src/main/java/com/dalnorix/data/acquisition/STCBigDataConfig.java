/*
 * Holds the SDK's configuration as static fields with getters and setters. Most setters check a
 * range, then make the assignment inside a Runnable passed to
 * ThreadManager.getInstance().executor, so the field changes only when that Runnable runs.
 * setIntervalPerformance, setHeartCloseWhenBackground and setStrategy assign immediately instead.
 * setReportUrl also turns reporting on or off according to the URL's scheme. The region, location
 * and platform setters update the Dispatcher's init data only after a Context is stored and only
 * when that data is a CompatInitData.
 */
package com.dalnorix.data.acquisition;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.type.Strategy;
import com.dalnorix.data.acquisition.compat.CompatInitData;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.ThreadManager;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.UrlMap;

/**
 * 配置信息
 */

public class STCBigDataConfig {

    public static final String EVENT_SOURCE_P_SYSTEM_INIT = "p_system_init";
    public static final String SDK_VERSION = "v2.17.0";

    /**
     * setReportUrl writes this directly, whereas the reporting flag and UrlMap are updated later
     * inside its Runnable.
     */
    private static String REPORT_URL = "";

    // 重试相关参数
    private static int DEFAULT_TIMEOUT = 10;
    /**
     * These timeout fields are public and non-final, so other code can change them without the
     * range checks the setters apply.
     */
    public static int DEFAULT_CONNECT_TIMEOUT_STB = 5;
    public static int DEFAULT_CONNECT_TIMEOUT_OTHER = 10;

    public static int DEFAULT_READ_TIMEOUT = 15;
    public static int DEFAULT_READ_TIMEOUT_STB = 8;
    public static int DEFAULT_READ_TIMEOUT_OTHER = 15;
    private static int DEFAULT_RETRY_TIME = 2;
    /**
     * Starts as true and changes only through setDebug.
     */
    private static boolean DEBUG = true;
    // 心跳维持时长(秒)
    private static int DEFAULT_HEARTBEAT_CYCLE = 60;
    // 默认线程池内数量 1-50
    private static int DEFAULT_THREAD_POOL_SIZE = 1;
    // 默认sessionId 刷新时间1-1800s,30min
    private static int DEFAULT_SESSION_ID_REFRESH_TIME = 60 * 30;
    // 用户行为默认多少条记录,1 不缓存,0:不缓存
    private static int DEFAULT_USER_BEHAVIOR_LIST_MAX_COUNT = 1;
    //是否上传，默认是上传
    private static boolean REPORT = true;
    // 用户操作队列默认长度
    private static int DEFAULT_QUEEN_LENGTH = 50;
    // 心跳
    private static boolean HEART_CLOSE_WHEN_BACKGROUND = true;
    // 轮询时间 性能采集
    private static int DEFAULT_INTERVAL_PERFORMANCE = -1;
    // 批量上传相关
    private static int DEFAULT_COUNT_BATCH = 20;
    /**
     * No setter exists for this field or for the batch count, so they keep their initial values of
     * 300 and 20.
     */
    private static int DEFAULT_INTERVAL_BATCH = 300;
    /**
     * setStrategy assigns this with no null check, so getStrategy returns whatever was passed,
     * including null.
     */
    private static Strategy STRATEGY = Strategy.IMMEDIATE;

    //数据传输加密配置，默认是不加密
    private static boolean ENCRYPT = false;

    public static int getThreadPoolSize() {
        return DEFAULT_THREAD_POOL_SIZE;
    }

    /**
     * Accepts only 1 to 50; 0 or 51 return without any change. The range check runs on the
     * caller's thread, while the assignment runs in the Runnable.
     */
    private static void setThreadPoolSize(final int defaultThreadPoolSize) {
        // 1-50 线程可调节
        if (defaultThreadPoolSize < 1 || defaultThreadPoolSize > 50) {
            return;
        }
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                DEFAULT_THREAD_POOL_SIZE = defaultThreadPoolSize;
            }
        });
    }

    public static int getTimeOutInterval() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * Accepts 1 to 60; for 90 the method returns and getTimeOutInterval keeps 10.
     */
    public static void setTimeOutInterval(final int timeOut) {
        if (timeOut < 1 || timeOut > 60) {
            return;
        }
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                DEFAULT_TIMEOUT = timeOut;
            }
        });
    }

    public static int getReadTimeOutInterval() {
        return DEFAULT_READ_TIMEOUT;
    }

    /**
     * Changes only DEFAULT_READ_TIMEOUT, not its STB or OTHER variants, and accepts 1 to 60.
     */
    public static void setReadTimeOutInterval(final int timeOut) {
        if (timeOut < 1 || timeOut > 60) {
            return;
        }
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                DEFAULT_READ_TIMEOUT = timeOut;
            }
        });
    }

    public static int getRetryTime() {
        return DEFAULT_RETRY_TIME;
    }

    /**
     * Unlike the timeout setters, 0 is accepted here; -1 and 11 are ignored.
     */
    public static void setRetryTime(final int defaultRetryTime) {
        if (defaultRetryTime < 0 || defaultRetryTime > 10) {
            return;
        }
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                DEFAULT_RETRY_TIME = defaultRetryTime;
            }
        });
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void setDebug(final boolean debug) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                DEBUG = debug;
            }
        });
    }

    public static int getHeartTime() {
        return DEFAULT_HEARTBEAT_CYCLE;
    }

    /**
     * Accepts 30 to 600, so 120 is stored and 10 is dropped.
     */
    public static void setHeartTime(final int time) {
        if (time < 30 || time > 600) {
            return;
        }
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                DEFAULT_HEARTBEAT_CYCLE = time;
            }
        });
    }

    public static String getReportUrl() {
        return REPORT_URL;
    }

    public static void setReportUrl(final String reportUrl) {
        REPORT_URL = reportUrl;
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(reportUrl) || !(reportUrl.startsWith("http://") || reportUrl.startsWith("https://"))) {
                    STCBigDataConfig.setREPORT(false);
                } else {
                    STCBigDataConfig.setREPORT(true);
                }
                // UrlMap is initialised with the URL whether or not the check accepted it.
                UrlMap.init(reportUrl);
            }
        });
    }

    public static int getDefaultSessionIdRefreshTime() {
        return DEFAULT_SESSION_ID_REFRESH_TIME;
    }

    public static int getDefaultUserBehaviorListMaxCount() {
        return DEFAULT_USER_BEHAVIOR_LIST_MAX_COUNT;
    }

    //是否上传，true：上传，false：仅做缓存，不上传
    public static boolean isREPORT() {
        // Both the flag and ContextUtil.isSDKInit must be true, so a valid URL alone does not make
        // this return true.
        return REPORT && ContextUtil.isSDKInit();
    }

    public static void setREPORT(final boolean REPORT) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                STCBigDataConfig.REPORT = REPORT;
            }
        });
    }

    public static void setRegionCode(final String regionCode) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                // STCBigData.init stores the Context through ContextUtil. Without it, the region
                // code is not applied and only an error is logged.
                if (ContextUtil.getContext() != null) {
                    IInitData initData = Dispatcher.getInstance().getInitData();
                    // Only CompatInitData, as built by the deprecated init overloads, has this
                    // setter; any other IInitData is left unchanged and an error is logged.
                    if (initData instanceof CompatInitData) {
                        final CompatInitData compatInitData = (CompatInitData) initData;
                        compatInitData.setRegionCode(regionCode);
                    } else {
                        Log.e("-BASEINFO", "please call IInitData to change regionCode!");
                    }
                } else {
                    Log.e("-BASEINFO", "please call init before update regionCode!");
                }
            }
        });
    }

    public static void setLocation(final String latitude, final String longitude) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                if (ContextUtil.getContext() != null) {
                    IInitData initData = Dispatcher.getInstance().getInitData();
                    // Latitude and longitude are set together as plain strings, and nothing checks
                    // their format.
                    if (initData instanceof CompatInitData) {
                        final CompatInitData compatInitData = (CompatInitData) initData;
                        compatInitData.setLatitude(latitude);
                        compatInitData.setLongitude(longitude);
                    } else {
                        Log.e("-BASEINFO", "please call IInitData to change Location!");
                    }
                } else {
                    Log.e("-BASEINFO", "please call init before update Location");
                }
            }
        });
    }

    public static void setPlatformId(final String platformId) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                // Same guard as setRegionCode: it needs a stored Context and a CompatInitData.
                if (ContextUtil.getContext() != null) {
                    IInitData initData = Dispatcher.getInstance().getInitData();
                    if (initData instanceof CompatInitData) {
                        final CompatInitData compatInitData = (CompatInitData) initData;
                        compatInitData.setPlatformId(platformId);
                    } else {
                        Log.e("-BASEINFO", "please call IInitData to change platformId!");
                    }
                } else {
                    Log.e("-BASEINFO", "please call init before update platformId!");
                }
            }
        });
    }
    public static int getIntervalPerformance() {
        return DEFAULT_INTERVAL_PERFORMANCE;
    }

    /**
     * Stored immediately, with no check and no executor. STCBigData.setPerformanceCollector reads
     * this value when it starts collecting, and the -1 default stays until this method is called.
     */
    public static void setIntervalPerformance(int interval) {
        DEFAULT_INTERVAL_PERFORMANCE = interval;
    }

    public static int getDefaultQueenLength() {
        return DEFAULT_QUEEN_LENGTH;
    }

    public static boolean isHeartCloseWhenBackground() {
        return HEART_CLOSE_WHEN_BACKGROUND;
    }

    public static void setHeartCloseWhenBackground(boolean heartCloseWhenBackground) {
        HEART_CLOSE_WHEN_BACKGROUND = heartCloseWhenBackground;
    }

    public static int getDefaultCountBatch() {
        return DEFAULT_COUNT_BATCH;
    }

    public static int getDefaultIntervalBatch() {
        return DEFAULT_INTERVAL_BATCH;
    }

    public static Strategy getStrategy() {
        return STRATEGY;
    }

    public static void setStrategy(Strategy strategy) {
        STRATEGY = strategy;
    }

    public static boolean isEncrypt() {
        return ENCRYPT;
    }

    /**
     * As with setDebug, the flag is written inside the executor's Runnable, so isEncrypt returns
     * the old value until that Runnable runs.
     */
    public static void setEncrypt(final boolean ENCRYPT) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                STCBigDataConfig.ENCRYPT = ENCRYPT;
            }
        });
    }
}
