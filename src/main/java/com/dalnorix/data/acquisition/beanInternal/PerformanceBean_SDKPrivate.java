/*
 * Performance event record tied to a session and page. It extends the session record, replaces its
 * "session" log type with "performance", and holds an event description plus a map of extra
 * values. Values reach the map through putEventValue, which filters keys, or putEventValueAll,
 * which copies a whole map.
 */
package com.dalnorix.data.acquisition.beanInternal;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * 内部性能日志对象
 */
public class PerformanceBean_SDKPrivate extends AppSessionBean_SDKPrivate {
    protected String page_sid = "";// 页面id
    protected String p_event_name = "";// 事件名称
    protected String p_event_source = "";// 事件源
    protected String p_event_target = "";// 事件目标
    protected String p_event_time = "";// 事件时间
    protected String p_event_duration = "";// 事件持续时间
    /**
     * Created in the constructor and never replaced, so it is never null; the getter and both put
     * methods below all work on this same HashMap.
     */
    protected Map<String, Object> p_event_value;// 事件值

    public PerformanceBean_SDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
        log_type = "performance";
        p_event_value = new HashMap<String, Object>();
    }

    public String getPage_sid() {
        return page_sid;
    }

    public void setPage_sid(String page_sid) {
        this.page_sid = page_sid;
    }

    public String getP_event_name() {
        return p_event_name;
    }

    public void setP_event_name(String p_event_name) {
        this.p_event_name = p_event_name;
    }

    public String getP_event_source() {
        return p_event_source;
    }

    public void setP_event_source(String p_event_source) {
        this.p_event_source = p_event_source;
    }

    public String getP_event_target() {
        return p_event_target;
    }

    public void setP_event_target(String p_event_target) {
        this.p_event_target = p_event_target;
    }

    public String getP_event_time() {
        return p_event_time;
    }

    public void setP_event_time(String p_event_time) {
        this.p_event_time = p_event_time;
    }

    public String getP_event_duration() {
        return p_event_duration;
    }

    public void setP_event_duration(String p_event_duration) {
        this.p_event_duration = p_event_duration;
    }

    /**
     * Returns the live map, so callers can change the record's values directly and bypass the
     * empty-key check.
     */
    public Map<String, Object> getP_event_value() {
        return p_event_value;
    }

    public void putEventValue(String key, Object val) {
        // Null or empty keys are dropped silently; null values are kept, and a repeated key
        // replaces the earlier value.
        if (!TextUtils.isEmpty(key)) {
            p_event_value.put(key, val);
        }
    }

    public void putEventValueAll(Map<String, Object> map_value) {
        // Copies every entry without the empty-key check, and on duplicate keys the incoming map
        // wins.
        if (map_value != null) {
            p_event_value.putAll(map_value);
        }
    }
}
