/*
 * Defines a single user action, opening a page.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

/**
 * 用户行为事件，作为 event_name 上报
 */
public enum UserActionType {
    open_page
}
