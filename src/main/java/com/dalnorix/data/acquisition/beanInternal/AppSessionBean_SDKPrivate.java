/*
 * Base for log records tied to a session: adds a session id that starts empty and sets the log
 * type to "session", which subclasses overwrite after calling this constructor.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

/**
 * 会话日志对象，不对外公开的对象
 */
public class AppSessionBean_SDKPrivate extends BaseBean_SDKPrivate {
    protected String session_id = "";

    public AppSessionBean_SDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
        log_type = "session";
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }
}
