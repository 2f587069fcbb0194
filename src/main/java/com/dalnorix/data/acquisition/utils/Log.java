/*
 * Thin wrapper over android.util.Log that joins the module tag and the message with a space.
 */
package com.dalnorix.data.acquisition.utils;

import com.dalnorix.data.acquisition.STCBigDataConfig;

/**
 * SDK日志：统一使用 "STCLOG" 标签，模块标签加在内容前；调试信息仅在调试模式输出
 */
public class Log {
    private static final String TAG = "STCLOG";

    public static void d(String tag, String msg) {
        if (STCBigDataConfig.isDebug()) {
            android.util.Log.d(TAG, tag + " " + msg);
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(TAG, tag + " " + msg);
    }
}
