/*
 * Singleton that keeps failed upload requests in errorList, together with a user id, and writes
 * every add, remove and clear through to CacheMananger under "errorlist". On first creation it
 * clears the cached failures if the SDK version stored in PreferencesHelper differs, then reloads
 * the cached failures and the user id. reSendErrorRequest reloads the cached list and, when the
 * network is up, hands each entry's beans back to DataQueueManager, then clears both the list and
 * the cache.
 */
package com.dalnorix.data.acquisition.retry;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.cache.CacheMananger;
import com.dalnorix.data.acquisition.data2.manager.DataQueueManager;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.IRetryManager;
import com.dalnorix.data.acquisition.persistent.PreferencesHelper;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Tools;

import java.util.ArrayList;

/**
 * describe : 重发管理
 */

public class RetryManager implements IRetryManager {

    public static final String TAG_ERROR_LIST = "errorlist";

    public static final String TAG_USER_ID = "userid";

    public static final String TAG_SDK_VERSION = "sdk_version";

    private static RetryManager mInstance;

    /**
     * 发送失败的请求
     */
    public ArrayList<RequestCacheBean> errorList;
    /**
     * Set to "" when nothing is cached; getUserId then substitutes the device id.
     */
    public String userId;

    private RetryManager() {
        if (errorList == null) {//冗余一点，以防提前访问
            errorList = new ArrayList<>();
        }
        // 版本变化时清空缓存的失败请求
        if (!TextUtils.equals("v2.17.0", PreferencesHelper.getInstance().getString(TAG_SDK_VERSION))) {
            // clearErrorLog needs errorList to exist, which the check above ensures before this
            // runs.
            clearErrorLog();
            // The current version is stored so that the clear happens only once per version
            // change.
            PreferencesHelper.getInstance().setValue(TAG_SDK_VERSION, "v2.17.0");
        }
        // 载入已缓存的失败请求，使后续写入保留它们
        Object cachedErrors = CacheMananger.getInstance(ContextUtil.getContext()).getObject(TAG_ERROR_LIST);
        if (cachedErrors instanceof ArrayList) {
            // The cast is unchecked, and each element is assumed to be a RequestCacheBean.
            errorList.addAll((ArrayList<RequestCacheBean>) cachedErrors);
        }
        Object userIdO = CacheMananger.getInstance(ContextUtil.getContext()).getObject(TAG_USER_ID);
        if (userIdO != null) {
            userId = userIdO.toString();
        } else {
            userId = "";
        }
    }

    public static RetryManager getInstance() {
        // The constructor reads PreferencesHelper and the cache, so the first call does I/O.
        if (mInstance == null) {
            synchronized (RetryManager.class) {
                if (mInstance == null) {
                    mInstance = new RetryManager();

                }
            }
        }
        return mInstance;
    }

    @Override
    public void addErrorLog(RequestCacheBean errorMsg) {
        // RequestCacheBean does not override equals, so contains matches only the same instance,
        // and a copy with equal content is added again; the whole list is rewritten to the cache
        // on each add.
        if (errorList != null && !errorList.contains(errorMsg)) {
            errorList.add(errorMsg);
            CacheMananger.getInstance(ContextUtil.getContext()).setObject(TAG_ERROR_LIST, errorList);
        }
    }

    @Override
    public void removeErrLog(RequestCacheBean error) {
        if (errorList != null) {
            // Removal is also by identity, and the cache is rewritten even when nothing was
            // removed.
            errorList.remove(error);
            CacheMananger.getInstance(ContextUtil.getContext()).setObject(TAG_ERROR_LIST, errorList);
        }
    }

    @Override
    public void clearErrorLog() {
        if (errorList != null) {
            errorList.clear();
            // The cache entry is removed rather than saved as an empty list, so reSendErrorRequest
            // then finds null and does nothing.
            CacheMananger.getInstance(ContextUtil.getContext()).remove(TAG_ERROR_LIST);
        }
    }

    /**
     * 设置用户id
     */
    public void setUserId(String userId) {
        if (userId == null || userId.equals("")) {
            // A null or "" user id falls back to the device id, which is then cached as the user
            // id.
            this.userId = Dispatcher.getInstance().getDataShareCenter().getDeviceId();
        } else {
            this.userId = userId;
        }
        CacheMananger.getInstance(ContextUtil.getContext()).setObject(TAG_USER_ID, this.userId);
    }

    /**
     * 获取用户id
     */
    public String getUserId() {
        // The device id is returned, but not cached, when no user id is stored.
        return TextUtils.isEmpty(userId) ? Dispatcher.getInstance().getDataShareCenter().getDeviceId() : userId;
    }

    @Override
    public boolean hasCache() {
        // Reports on CacheMananger as a whole; it does not look at errorList.
        return CacheMananger.getInstance(ContextUtil.getContext()).hasCache();
    }

    @Override
    public void reSendErrorRequest() {
        Object o = CacheMananger.getInstance(ContextUtil.getContext()).getObject(TAG_ERROR_LIST);
        if (o != null) {
            // A cached value of any other type causes the whole error list to be dropped.
            if (!(o instanceof ArrayList)) {
                clearErrorLog();
                return;
            }
            ArrayList<RequestCacheBean> list;
            try {
                // The cast checks only for ArrayList; the element types are not checked until the
                // loop reads them.
                list = (ArrayList<RequestCacheBean>) o;
            } catch (Exception e) {
                e.printStackTrace();
                clearErrorLog();
                return;
            }
            // The cached list replaces the in-memory one, so both hold the same entries before
            // resending.
            errorList.clear();
            errorList.addAll(list);

            if (errorList == null || errorList.size() == 0) {
                return;
            }
            // While offline, the entries stay in both the list and the cache for a later call.
            if (Tools.isNetworkConnected(ContextUtil.getContext())) {
                for (RequestCacheBean error : errorList) {
                    // Entries made from a url and text content have no list, so null is passed for
                    // them.
                    DataQueueManager.getInstance().handleData(error.getListContent(), error.getCls(), false);
                }
                // Everything is cleared once handed off, whatever becomes of each resend, so this
                // method does not track any later failure.
                clearErrorLog();
            }
        }
    }
}
