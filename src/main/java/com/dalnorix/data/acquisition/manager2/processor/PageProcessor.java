/*
 * Builds a page performance bean from page data plus the page session id, event name and creation
 * time held in fields. The pool creates it empty, reset fills the fields, and then getResult runs
 * createResult on them.
 */
package com.dalnorix.data.acquisition.manager2.processor;

import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanInternal.PerformanceBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.utils.Tools;

import java.util.Map;

public class PageProcessor extends AbsProcessor<IPageData, PerformanceBean_SDKPrivate> {
    private String page_sid;
    private String event_name;
    private long pageCreateTime;

    public PageProcessor(STCDataShareCenter dataCenter) {
        super(dataCenter);
    }

    public PageProcessor(STCDataShareCenter dataCenter, IPageData iPageData, String page_sid, long pageCreateTime, String event_name) {
        super(dataCenter, iPageData);
        this.page_sid = page_sid;
        this.pageCreateTime = pageCreateTime;
        this.event_name = event_name;
    }

    /**
     * Replaces the input and fields so a pooled instance can be reused. It must run before
     * getResult on an instance built with the one-argument constructor, because createResult reads
     * the page data's params.
     */
    public void reset(IPageData iPageData, String page_sid, long pageCreateTime, String event_name) {
        this.i = iPageData;
        this.page_sid = page_sid;
        this.pageCreateTime = pageCreateTime;
        this.event_name = event_name;
    }


    @Override
    public void process(IPageData iPageData) {
    }

    @Override
    protected PerformanceBean_SDKPrivate createResult(STCDataShareCenter dataCenter, IPageData iPageData) {

        Map<String, Object> eventValue = Tools.getReadyEventValueBean(iPageData);

        PerformanceBean_SDKPrivate performanceBean_sdkPrivate = new PerformanceBean_SDKPrivate(dataCenter);
        performanceBean_sdkPrivate.setPage_sid(page_sid);
        performanceBean_sdkPrivate.setP_event_name(event_name);
        performanceBean_sdkPrivate.setP_event_source(iPageData.getPageParams().getEventSource());
        performanceBean_sdkPrivate.setP_event_target("");
        performanceBean_sdkPrivate.setP_event_time(String.valueOf(System.currentTimeMillis()));
        // pageCreateTime is subtracted from System.nanoTime(), so it must come from that clock.
        // Dividing by one million gives milliseconds: 3,500,000,000 minus 2,000,000,000
        // nanoseconds becomes 1500.
        performanceBean_sdkPrivate.setP_event_duration(String.valueOf(((System.nanoTime() - pageCreateTime) / (1000 * 1000))));

        performanceBean_sdkPrivate.putEventValueAll(eventValue);

        return performanceBean_sdkPrivate;
    }
}
