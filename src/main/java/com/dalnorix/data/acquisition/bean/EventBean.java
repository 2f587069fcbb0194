/*
 * General event record. The constructor takes the session id and page sid from the share center
 * and stamps the current wall-clock time in milliseconds. It turns a null name, source or target
 * into an empty string, and keeps the value map as given. Unlike the other records here, every
 * field has a setter, so callers can overwrite any of these values after construction.
 */
package com.dalnorix.data.acquisition.bean;

import com.dalnorix.data.acquisition.dispather.Dispatcher;

import java.util.Map;

/**
 * 事件对象
 * <p>
 * 事件对象
 */
public class EventBean extends BaseBean {


    private String session_id;
    private String page_sid;
    private String event_name;
    private String event_source;
    private String event_target;
    private long event_time;
    private Map<String, String> event_value;
    /**
     * Not set by the constructor; it stays null until setEventId is called.
     */
    private String eventId;


    public EventBean(String eventName, String eventSource, String eventTarget, Map<String, String> eventValue) {
        super();
        session_id = Dispatcher.getInstance().getDataShareCenter().getSession_id();
        event_source = eventSource == null ? "" : eventSource;
        event_name = eventName == null ? "" : eventName;
        // Stored by reference without a copy, so later changes to the caller's map show up in this
        // event, and a null map stays null.
        event_value = eventValue;
        event_time = System.currentTimeMillis();
        // As in ErrorBean, page_sid comes from the share center.
        page_sid = Dispatcher.getInstance().getDataShareCenter().getPage_sid();
        event_target = eventTarget == null ? "" : eventTarget;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getPage_sid() {
        return page_sid;
    }

    public void setPage_sid(String page_sid) {
        this.page_sid = page_sid;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public String getEvent_source() {
        return event_source;
    }

    public void setEvent_source(String event_source) {
        this.event_source = event_source;
    }

    public String getEvent_target() {
        return event_target;
    }

    public void setEvent_target(String event_target) {
        this.event_target = event_target;
    }

    public long getEvent_time() {
        return event_time;
    }

    /**
     * Replaces the construction timestamp, which is in milliseconds since the epoch.
     */
    public void setEvent_time(long event_time) {
        this.event_time = event_time;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Map<String, String> getEvent_value() {
        return event_value;
    }

    public void setEvent_value(Map<String, String> event_value) {
        this.event_value = event_value;
    }
}
