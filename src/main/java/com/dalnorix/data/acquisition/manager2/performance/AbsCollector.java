/*
 * Base for periodic collectors that each run on their own HandlerThread named after the collector.
 * start stores the data center, listener and interval, quits any live thread from a previous
 * start, and builds a fresh runnable, thread and handler. Subclasses reschedule their work through
 * repeat, and quit cancels pending work and stops the thread.
 */
package com.dalnorix.data.acquisition.manager2.performance;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

public abstract class AbsCollector implements ICollector {
    protected String name;

    /**
     * Delay in milliseconds, passed straight to postDelayed; PerformanceManager converts from
     * seconds by multiplying by 1000.
     */
    protected int interval;

    protected HandlerThread thread;
    protected Handler handler;
    protected Runnable runnable;

    protected IAudience audience;
    protected STCDataShareCenter dataShareCenter;

    protected boolean isCollecting;

    public AbsCollector(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * 开始采集
     */
    @Override
    public void start(STCDataShareCenter dataShareCenter, IAudience audience, int intervalNew) {
        this.dataShareCenter = dataShareCenter;
        this.audience = audience;
        this.interval = intervalNew;

        if (null != thread && thread.isAlive()) {
            thread.quit();
        }

        isCollecting = true;

        runnable = initRunnable();
        thread = initThread();
        handler = new Handler(thread.getLooper());
    }

    /**
     * 结束采集
     */
    @Override
    public void quit() {
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (null != thread && thread.isAlive()) {
            thread.quit();
            thread = null;
        }
        isCollecting = false;
    }

    /**
     * 是否正在采集数据
     */
    @Override
    public boolean isCollecting() {
        return isCollecting;
    }

    protected abstract Runnable initRunnable();

    protected HandlerThread initThread() {
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();

        return handlerThread;
    }

    /**
     * Clears pending callbacks first so only one run is scheduled; does nothing after quit,
     * because the handler is null and isCollecting is false.
     */
    protected void repeat() {
        if (null != handler && null != runnable && isCollecting) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnable, interval);
        }
    }
}
