/*
 * Public, mutable description of a user action: the string fields start as null, and a value map
 * is created in the constructor. putAllEventValue merges into that map, ignoring a null argument
 * and letting incoming entries replace existing keys.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.beanExternal.BaseBeanExternal;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户行为触发对象
 */
public class UserActionData implements BaseBeanExternal {

    public String page_sid;// page id
    public String event_name;// 事件类型
    public String event_source;// 事件源
    public String event_target;// 目标id
    public String event_time;// 事件产生时间
    public Map<String, Object> event_value;// 参数对象
    public UserActionData() {
        event_value = new HashMap<String, Object>();
    }

    public void putAllEventValue(Map<String, Object> map_value) {
        if (map_value != null) {
            event_value.putAll(map_value);
        }
    }
}
