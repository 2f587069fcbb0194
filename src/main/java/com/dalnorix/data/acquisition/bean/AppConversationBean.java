/*
 * Event record for a client service conversation: on top of the common BaseBean fields, it copies
 * the current session id from the share center at construction.
 */
package com.dalnorix.data.acquisition.bean;

import com.dalnorix.data.acquisition.dispather.Dispatcher;

/**
 * 服务客户端会话事件对象
 */
public class AppConversationBean extends BaseBean {

    private String session_id;

    public AppConversationBean() {
        super();
        session_id = Dispatcher.getInstance().getDataShareCenter().getSession_id();
    }

    public String getSession_id() {
        return session_id;
    }

    @Override
    public String toString() {
        return super.toString() + "AppConversationBean{" +
                "session_id='" + session_id + '\'' +
                '}';
    }
}
