/*
 * Contract for keeping failed requests as cache beans, resending them, removing one or all, and
 * checking if any remain.
 */
package com.dalnorix.data.acquisition.manager2;

import com.dalnorix.data.acquisition.retry.RequestCacheBean;

public interface IRetryManager {
    void addErrorLog(RequestCacheBean errBean);


    void reSendErrorRequest();

    /**
     * 精确移除
     * @param errBean 单个 cacheBean
     */
    void removeErrLog(RequestCacheBean errBean);

    /**
     * 批量清除
     */
    void clearErrorLog();

    boolean hasCache();
}
