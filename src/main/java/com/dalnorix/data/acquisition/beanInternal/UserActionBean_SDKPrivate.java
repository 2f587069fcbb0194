/*
 * Behavior log record for one user action within a session and page. It extends the session
 * record, switches the log type to "behavior", and stores the event's name, source, target, time
 * and a map of extra values.
 */
package com.dalnorix.data.acquisition.beanInternal;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * 内部用户行为日志对象
 */
public class UserActionBean_SDKPrivate extends AppSessionBean_SDKPrivate {
    protected String page_sid = "";// 页面ID
    protected String event_name = "";// 事件类型
    protected String event_source = "";// 事件源
    protected String event_target = "";// 事件目标
    protected String event_time = "";// 事件产生时间
    protected Map<String, Object> event_value;// 事件值

    public UserActionBean_SDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
        log_type = "behavior";
        // Created once here, so the map is never null and later puts accumulate in the same
        // instance.
        event_value = new HashMap<String, Object>();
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

    public String getEvent_time() {
        return event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    /**
     * Returns the live map, so edits made through it skip the empty-key filter in putEventValue.
     */
    public Map<String, Object> getEvent_value() {
        return event_value;
    }

    public void putEventValue(String key, Object val) {
        // Null or empty keys are ignored; a repeated key overwrites, so putting k=1 and then k=2
        // leaves k=2.
        if (!TextUtils.isEmpty(key)) {
            event_value.put(key, val);
        }
    }

    public void putEventValueAll(Map<String, Object> map_value) {
        // A null map is ignored; entries are copied without key checks.
        if (map_value != null) {
            event_value.putAll(map_value);
        }
    }
}
