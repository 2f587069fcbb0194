/*
 * Broadcasts numbered notices to listeners held as weak references in one shared list.
 * Registration, removal and the sendMessage without params all submit their work to the
 * ThreadManager executor. sendMessage with params walks the list on the caller's thread, prunes
 * cleared references as it goes, and calls update on the rest in list order.
 */
package com.dalnorix.data.acquisition.manager2.notice;

import com.dalnorix.data.acquisition.manager2.ThreadManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NoticeManager {

    private volatile static NoticeManager instance;
    /**
     * Weakly held, so a listener that nothing else references can drop out without unregist. There
     * is no duplicate check, so a listener registered twice gets each notice twice.
     */
    private List<WeakReference<INoticeListener>> noticeListeners;

    private NoticeManager() {
        this.noticeListeners = new ArrayList<>();
    }

    public static NoticeManager getInstance() {
        if (instance == null) {
            synchronized (NoticeManager.class) {
                if (instance == null) {
                    instance = new NoticeManager();
                }
            }
        }
        return instance;
    }

    /**
     * 通知
     *
     * @param type   通知类型
     * @param params 参数
     */
    public void sendMessage(int type, Object params) {
        for (Iterator<WeakReference<INoticeListener>> iterator = noticeListeners.iterator(); iterator.hasNext(); ) {
            WeakReference<INoticeListener> noticeListener = iterator.next();
            // Cleared entries are removed during delivery so the list does not keep growing with
            // dead references.
            if (noticeListener == null || noticeListener.get() == null) {
                iterator.remove();
            } else {
                noticeListener.get().update(type, params);
            }
        }
    }

    /**
     * Used by AbsLifecycle. Delivery happens on the executor with null params, so listeners such
     * as the heartbeat manager's update run off the lifecycle callback thread.
     */
    public void sendMessage(final int type) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                sendMessage(type, null);
            }
        });
    }

    public void regist(final INoticeListener listener, final int priority) {
        if (noticeListeners != null) {
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    noticeListeners.add(new WeakReference<>(listener));
                }
            });
        }
    }


    /**
     * 注册
     */
    public void regist(final  INoticeListener listener) {
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                noticeListeners.add(new WeakReference<>(listener));
            }
        });
    }

    /**
     * 注销
     */
    public void unregist(final INoticeListener listener) {
        // When the list is empty nothing is queued; otherwise every entry matching the listener,
        // plus any cleared one, is removed on the executor.
        if (noticeListeners != null && noticeListeners.size() > 0) {
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    Iterator<WeakReference<INoticeListener>> iterator = noticeListeners.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<INoticeListener> next = iterator.next();
                        if (next == null || next.get() == null || next.get() == listener) {
                            iterator.remove();
                        }
                    }
                }
            });
        }
    }

}
