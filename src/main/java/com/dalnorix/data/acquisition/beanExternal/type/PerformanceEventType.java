/*
 * Two page performance events, one for page ready and one for page loaded.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

/**
 * 页面性能事件，作为 p_event_name 上报
 */
public enum PerformanceEventType {
    ready_page,
    loaded_page
}
