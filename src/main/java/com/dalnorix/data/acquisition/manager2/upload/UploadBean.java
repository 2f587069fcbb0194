/*
 * Carries one upload: the elements to send, the class whose name selects their URL, and whether a
 * failed send should be cached for retry. addRetry hands the class and the list to a retry manager
 * as one cache entry.
 */
package com.dalnorix.data.acquisition.manager2.upload;

import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.manager2.IRetryManager;
import com.dalnorix.data.acquisition.retry.RequestCacheBean;

import java.util.List;

public class UploadBean {
    protected List<BaseBean_SDKPrivate> list;
    protected Class cls;
    /**
     * Defaults to true, so beans built without the flag are cached when a send fails.
     */
    protected boolean needCache = true;

    public UploadBean() {
        super();
    }

    /**
     * Keeps the given list by reference, so later changes to that list show up here.
     */
    public UploadBean(List<BaseBean_SDKPrivate> b, Class c) {
        super();
        list = b;
        cls = c;
    }

    public UploadBean(List<BaseBean_SDKPrivate> b, Class c, boolean needCache) {
        super();
        list = b;
        cls = c;
        this.needCache = needCache;
    }

    public List<BaseBean_SDKPrivate> getList() {
        return list;
    }

    public void setList(List<BaseBean_SDKPrivate> b) {
        list = b;
    }

    public Class getCls() {
        return cls;
    }

    public void setCls(Class c) {
        cls = c;
    }

    public boolean isNeedCache() {
        return needCache;
    }

    public void setNeedCache(boolean needCache) {
        this.needCache = needCache;
    }

    public void addRetry(IRetryManager retryManager) {
        // The needCache flag is not checked here; BatchUploadBean.addRetry checks it before
        // calling this.
        retryManager.addErrorLog(new RequestCacheBean(getCls(), getList()));
    }
}
