/*
 * Turns asynchronous callbacks into a blocking call. A subclass starts its request, calls
 * lockThread on the caller's thread, and its callback writes result and then calls notifyUnlock.
 * If that does not happen within 15 s, lockThread calls the createLockOutResult hook instead.
 * result starts as a -999 JSON, which is what the caller gets when nothing overwrites it.
 */
package com.dalnorix.aaa.app.thirdprovider;

import com.dalnorix.xulapp.utils.XulLog;

public abstract class BaseProvider {

    protected final String TAG = getClass().getSimpleName();
    /**
     * Volatile so a value written on a callback thread is seen by the thread that returns it.
     */
    protected volatile String result = "{\"state\":-999, \"reason\":\"其他原因\", \"cp_id\":\"\"}";
    protected static final String RESULT_STATE = "state";
    protected static final String RESULT_REASON = "reason";
    protected static final String RESULT_CP_ID = "cp_id";
    protected static final String RESULT_WEBTOKEN = "webtoken";
    protected static final String RESULT_DEVICE_ID = "device_id";
    protected static final String RESULT_USER_ID = "user_id";
    protected static final String RESULT_USER_BALANCE = "user_balance";
    protected static final String RESULT_EPG_HOST = "epg_host";
    protected static final String RESULT_TAG = "tag";
    protected static final String RESULT_VERSION = "version";
    protected static final String RESULT_AREA_CODE = "area_code";
    protected static final String RESULT_AREA_EXT_FULL_CODE = "area_ext_full_code";
    protected static final String RESULT_AUTH_LEN = "auth_len";
    protected static final String RESULT_CARD_SN = "card_sn";
    protected static final String RESULT_ORDER_ID = "order_id";
    protected static final String RESULT_ORDER_NAME = "order_name";
    protected static final String RESULT_ORDER_TYPE = "order_type";
    protected static final String RESULT_BOSS_USER_ID = "boss_user_id";

    // 网络状态
    protected static final String RESULT_NETWORK_STATUS = "network_status";
    //APK 版本号
    protected static final String RESULT_APK_VERSION = "apk_version";
    //系统版本
    protected static final String RESULT_SYSTEM_VERSION = "system_version";
    //机型信息
    protected static final String RESULT_MODEL = "model";
    //Licence
    protected static final String RESULT_LICENCE = "licence";

    private static final long LOCK_TIME_OUT = 1000 * 15;
    /**
     * True only while a caller is inside the wait; notifyUnlock clears it, which is how lockThread
     * tells a wake-up from a timeout.
     */
    private volatile boolean locked = false;
    // Set when notifyUnlock runs before lockThread starts waiting.
    private volatile boolean unlocked = false;
    private volatile Object lockTag = new Object();

    /**
     * 锁住线程
     */
    protected void lockThread() {
        XulLog.d(TAG, "lockThread");
        synchronized (lockTag) {
            try {
                XulLog.d(TAG, "lockThread locked:" + locked);
                // The answer arrived before this call, so the flag is consumed and the method
                // returns without waiting.
                if (unlocked) {
                    unlocked = false;
                    return;
                }
                locked = true;
                lockTag.wait(LOCK_TIME_OUT);
                XulLog.d(TAG, "notify locked:" + locked);
                // Still locked after wait returns means notifyUnlock never ran, so the subclass
                // timeout result is built while lockTag is still held.
                if (locked) {
                    XulLog.e(TAG, "LockThread LOCK_TIME_OUT");
                    locked = false;
                    createLockOutResult();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知锁住的线程继续执行
     */
    protected void notifyUnlock() {
        XulLog.d(TAG, "notifyUnlock");
        synchronized (lockTag) {
            try {
                XulLog.d(TAG, "notifyUnlock locked:" + locked);
                // With nobody waiting, records the unlock so the next lockThread returns at once;
                // with a waiter, clears the flag and wakes it.
                unlocked = !locked;
                locked = false;
                XulLog.d(TAG, "notifyUnlock all");
                lockTag.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建线程超时的返回值结果
     */
    protected void createLockOutResult() {
        //使用子类里面的超时返回值填充
    }

    /**
     * 参数异常时统一返回给调用方
     */
    protected String createErrParamResult() {
        return "{\"state\":-101, \"reason\":\"传入参数异常\", \"cp_id\":\"\"}";
    }
}
