/*
 * Keeps one process-wide Context and prefers the application context, so an Activity passed in is
 * not retained.
 */
package com.dalnorix.data.acquisition.utils;

import android.content.Context;

/**
 * 保存SDK使用的上下文；设置后即视为SDK已初始化
 */
public class ContextUtil {
    private static volatile Context context;

    public static void setContext(Context ctx) {
        // A null ctx is stored as is, which makes isSDKInit return false again.
        if (ctx != null && ctx.getApplicationContext() != null) {
            ctx = ctx.getApplicationContext();
        }
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isSDKInit() {
        return context != null;
    }
}
