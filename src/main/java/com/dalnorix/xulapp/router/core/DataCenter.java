/*
 * Holds the router's shared static registries in plain HashMaps and resolves a jump's path to one
 * page entry. addRoute fills ROUTES, getPageMeta reads it, and clear empties all four maps at
 * once; the maps have no locking of their own. The interception step reads the interceptor maps:
 * for each path it looks up interceptor keys in ROUTE_INTERCEPTOR, then the interceptors by key in
 * INTERCEPTORS.
 */
package com.dalnorix.xulapp.router.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.xulapp.router.IInterface.IInterceptor;
import com.dalnorix.xulapp.router.model.JumpParams;
import com.dalnorix.xulapp.router.model.PageMeta;
import com.dalnorix.xulapp.router.model.UiPageInfo;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data center
 *
 */
public class DataCenter {
    public static String TAG = DataCenter.class.getSimpleName();
    /**
     * 映射表.
     */
    public static final Map<String, List<PageMeta>> ROUTES = new HashMap<>();
    /**
     * 路由拦截器.
     */
    public static final Map<String, List<String>> ROUTE_INTERCEPTOR = new HashMap<>();
    /**
     * 拦截器.
     */
    public static final Map<String, Pair<Integer, IInterceptor>> INTERCEPTORS = new HashMap<>();

    /**
     * 页面数据
     */
    public static final Map<String, UiPageInfo> PAGES = new HashMap<>();


    /**
     * 清空所有数据.
     */
    public static void clear() {
        ROUTES.clear();
        ROUTE_INTERCEPTOR.clear();
        INTERCEPTORS.clear();
        PAGES.clear();
    }

    /**
     * 添加路由.
     *
     * @param key  路由key
     * @param meta 路由对应的meta
     */
    public static void addRoute(String key, PageMeta meta) {
        if (JumpRouter.DEBUG) {
            XulLog.d(TAG, "addRoute:" + key + ",ROUTES size:" + ROUTES.size());
        }
        if (!TextUtils.isEmpty(key)) {
            List<PageMeta> metas;
            // A repeated key appends rather than replaces, so one path can hold several metas that
            // getPageMeta tells apart by type; a null or empty key is silently dropped.
            if (ROUTES.containsKey(key)) { //追加到当前列表.
                metas = ROUTES.get(key);
                metas.add(meta);
            } else {
                metas = new ArrayList<>();
                metas.add(meta);
                ROUTES.put(key, metas);
            }
        }
    }

    /**
     * 获取路由的meta.
     *
     * @param params 路由参数
     * @return PageMeta
     */
    public static PageMeta getPageMeta(JumpParams params) {
        List<PageMeta> metas = ROUTES.get(params.getPath());
        PageMeta meta = null;
        String type;
        if (metas == null || metas.size() == 0) {
            return null;
        } else {
            Bundle bundle = params.getBundle();
            type = "";
            if (bundle != null) {
                type = bundle.getString("type");
            }
            // A missing bundle or type becomes "", so a request without a type picks an untyped
            // meta.
            if (TextUtils.isEmpty(type)) {
                type = "";
            }
            for (PageMeta dMeta : metas) {
                // TextUtils.equals treats null and "" as different, so this branch is what lets a
                // meta with a null type match an empty request type.
                if (TextUtils.isEmpty(dMeta.getType()) && TextUtils.isEmpty(type)) {
                    meta = dMeta;
                    break;
                } else {
                    if (JumpRouter.DEBUG) {
                        XulLog.d(TAG, "getPageMeta:" + dMeta.getType());
                    }
                    // For metas typed null and "vod" with request type "vod", the first fails both
                    // checks and the second is returned; with no request type the first is
                    // returned. The first match in insertion order wins, and no match yields null.
                    if (TextUtils.equals(dMeta.getType(), type)) {
                        meta = dMeta;
                        break;
                    }
                }
            }
            return meta;
        }
    }
}
