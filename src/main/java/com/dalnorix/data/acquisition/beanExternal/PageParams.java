/*
 * Bundles a page id, an event source and a PageEventValue into one serializable value set in the
 * constructor, with read-only getters.
 */
package com.dalnorix.data.acquisition.beanExternal;

/**
 * 页面参数：页面id、事件来源及页面事件数据
 */
public class PageParams implements BaseBeanExternal {
    private String pageId;
    private String eventSource;
    /**
     * Serializing a PageParams also writes this value, so it must be null or itself serializable.
     */
    private PageEventValue eventValue;

    public PageParams(String pageId, String eventSource, PageEventValue eventValue) {
        this.pageId = pageId;
        this.eventSource = eventSource;
        this.eventValue = eventValue;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEventSource() {
        return eventSource;
    }

    public PageEventValue getEventValue() {
        return eventValue;
    }

    @Override
    public String toString() {
        return "PageParams{" +
                "pageId='" + pageId + '\'' +
                ", eventSource='" + eventSource + '\'' +
                ", eventValue=" + eventValue +
                '}';
    }
}
