/*
 * Read view of a page report object: its page data, page sid, and the performance records for its
 * ready and loaded stages.
 */
package com.dalnorix.data.acquisition.manager2.page;

import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanInternal.PerformanceBean_SDKPrivate;

/**
 * 页面上报对象的内部视图
 */
public interface ISTCPageInternal {
    IPageData getData();

    String getPageSid();

    PerformanceBean_SDKPrivate getReadyData();

    PerformanceBean_SDKPrivate getLoadedData();
}
