/*
 * Holds one record of global state shared across apps: user, session, last action time, main app
 * version, the current page's sid and id, and the event source.
 */
package com.dalnorix.data.acquisition.beanInternal;

import java.io.Serializable;

/**
 * 多应用共享的全局数据，对应 GDDBHelper 的 global 表一行
 */
public class GlobalDetect_SDKPrivate implements Serializable {
    /**
     * The row index, read through getIndex; it has no setter, so it is set only by a constructor.
     */
    private int id;
    private String user_id;
    private String session_id;
    private long last_action_time;
    private String main_apk_version;
    /**
     * page_sid and page_id have no setters, so recording a different current page means building a
     * new instance.
     */
    private String page_sid;
    private String page_id;
    private String event_source;

    /**
     * The default gives id 0, time 0 and empty strings, so no getter of a default instance returns
     * null.
     */
    public GlobalDetect_SDKPrivate() {
        this(0, "", "", 0, "", "", "", "");
    }

    /**
     * Arguments are stored as given; null strings are accepted and stay null.
     */
    public GlobalDetect_SDKPrivate(int id, String user_id, String session_id, long last_action_time, String main_apk_version,
                                   String page_sid, String page_id, String event_source) {
        this.id = id;
        this.user_id = user_id;
        this.session_id = session_id;
        this.last_action_time = last_action_time;
        this.main_apk_version = main_apk_version;
        this.page_sid = page_sid;
        this.page_id = page_id;
        this.event_source = event_source;
    }

    public int getIndex() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public long getLast_action_time() {
        return last_action_time;
    }

    public void setLast_action_time(long last_action_time) {
        this.last_action_time = last_action_time;
    }

    public String getMain_apk_version() {
        return main_apk_version;
    }

    public void setMain_apk_version(String main_apk_version) {
        this.main_apk_version = main_apk_version;
    }

    public String getPage_sid() {
        return page_sid;
    }

    public String getPage_id() {
        return page_id;
    }

    public String getEvent_source() {
        return event_source;
    }

    public void setEvent_source(String event_source) {
        this.event_source = event_source;
    }
}
