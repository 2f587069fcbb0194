/*
 * Maps four app lifecycle events to numbered notices broadcast through NoticeManager: foreground
 * 17, background 16, start 0 and exit 1. Subclasses decide when each one fires.
 */
package com.dalnorix.data.acquisition.manager2.lifecycle;

import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;

abstract public class AbsLifecycle implements ILifecycle {
    //前台
    protected void onForeground() {
        NoticeManager.getInstance().sendMessage(17);
    }
    //后台
    protected void onBackground() {
        NoticeManager.getInstance().sendMessage(16);
    }
    //启动
    protected void onAppStart() {
        NoticeManager.getInstance().sendMessage(0);
    }
    //退出
    protected void onAppExit() {
        NoticeManager.getInstance().sendMessage(1);
    }
}
