package com.dalnorix.data.acquisition.manager2.event;

import java.util.Map;

/**
 * Receives user events for reporting.
 */
public interface IEvent {
    /**
     * 用户事件回调
     *
     * @param event_name   事件类型
     * @param event_source 事件来源
     * @param event_target 事件目标
     * @param event_value  事件数据
     */
    void onEvent(String event_name, String event_source, String event_target, Map<String, Object> event_value);
}
