/*
 * Keeps the report address in a volatile field so every thread calling getUrl sees the latest
 * init.
 */
package com.dalnorix.data.acquisition.utils;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;

/**
 * 上报地址表：所有数据类型都上报到同一个地址。
 * 设置有效地址（http://）时开启上报线程（通知513），否则关闭（通知514）。
 */
public class UrlMap {
    private static volatile String reportUrl = "";

    public static void init(String url) {
        reportUrl = url == null ? "" : url;
        if (!TextUtils.isEmpty(url) && url.startsWith("http://")) {
            NoticeManager.getInstance().sendMessage(513);
        } else {
            NoticeManager.getInstance().sendMessage(514);
        }
    }

    /**
     * The same address serves every class name, including the batch classes; "" until init.
     */
    public static String getUrl(String className) {
        return reportUrl;
    }
}
