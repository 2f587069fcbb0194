/*
 * Extends the page-loaded event with a page type and an event source, both fixed at construction
 * and read-only afterwards.
 */
package com.dalnorix.data.acquisition.bean;

/**
 * 页面准备事件对象，在加载事件字段之外带页面类型和事件来源
 */
public class PageReadyBean extends PageLoadedBean {

    private String page_type;
    private String event_source;

    public PageReadyBean(String page_type, String event_source) {
        super();
        this.page_type = page_type;
        this.event_source = event_source;
    }

    public String getPage_type() {
        return page_type;
    }

    public String getEvent_source() {
        return event_source;
    }

    @Override
    public String toString() {
        // The two subclass fields print first, then the PageLoadedBean text from super.toString()
        // is nested inside the same braces.
        return "PageReadyBean{" +
                "page_type='" + page_type + '\'' +
                ", event_source='" + event_source + '\'' +
                ", " + super.toString() +
                '}';
    }
}
