/*
 * Measures frames per second by counting Choreographer frame callbacks between timer ticks. start
 * registers the callback and posts CalcuRunnable. doFrame registers itself again on every frame
 * and increments an atomic counter. About once a second the runnable reads and clears that counter
 * and divides it by the elapsed wall-clock time. quit removes the callback and resets the
 * counters, so a later start begins with a fresh baseline.
 */
package com.dalnorix.data.acquisition.manager2.performance.fps;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Choreographer;

import com.dalnorix.data.acquisition.beanInternal.FPS_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.manager2.performance.AbsCollector;
import com.dalnorix.data.acquisition.manager2.performance.IAudience;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * fps监听器，采用choreographer采取监听界面绘制完成事件
 * 在start后，会不断的进行触发执行doframe，统计1秒内的执行次数。
 * 在1秒间隔的runnable中，进行1秒内有多少doframe事件的计数，
 * 除以实际的时间，计算1s内的fps。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
//16以上支持
public class GrapherFramesCallback extends AbsCollector implements Choreographer.FrameCallback {
    private Choreographer choreographer = Choreographer.getInstance();

    private long _FpsLastUpdateTime = 0;
    private long mFrameLastTime_ns = 0;
    private AtomicInteger mFramesRendered = new AtomicInteger();


    public GrapherFramesCallback(String clientId) {
        super(clientId);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A posted frame callback fires only once, so it is posted again to keep counting every
        // frame.
        choreographer.postFrameCallback(this);
        mFramesRendered.incrementAndGet();

    }



    @Override
    public void start(STCDataShareCenter dataShare, IAudience audienceParam, int intervalNew) {
        super.start(dataShare, audienceParam, intervalNew);
        // The interval passed to start is overridden here, so samples are taken every 1000 ms.
        interval = 1000;
        choreographer.postFrameCallback(this);
        handler.postDelayed(runnable, (long) interval);
    }

    @Override
    public void quit() {
        this._FpsLastUpdateTime = 0;
        this.mFrameLastTime_ns = 0;
        this.mFramesRendered.set(0);
        choreographer.removeFrameCallback(this);
        super.quit();
    }


    /**
     * 1秒进行一次采样，
     */
    private class CalcuRunnable implements Runnable {
        @Override
        public void run() {
            if (!isCollecting()) return;

            // The first tick only records a start time in milliseconds and clears any frames
            // counted before it, then schedules the next tick directly.
            if (mFrameLastTime_ns == 0) {//第一次肯定为0
                mFrameLastTime_ns = System.currentTimeMillis();
                handler.postDelayed(runnable, (long) interval);
                mFramesRendered.set(0);
            } else {
                int framesRendered = mFramesRendered.get();
                mFramesRendered.set(0);//只需要和这里清空，doframe是异步的。默认为0，即便一直执行doframe也会在mFramesRendered.incrementAndGet()过程中，先执行mFramesRendered.set(0)
                long now = System.currentTimeMillis();
                long delta_ms = now - mFrameLastTime_ns;
                // Example: 58 frames over 1015 ms give 58*1000/1015 ≈ 57.1; dividing by the
                // measured time keeps the result right when a tick fires late.
                double fps = (double) (framesRendered * 1000) / delta_ms;

                if (audience != null) {
                    // Each sample carries the start and end times of its window.
                    FPS_SDKPrivate finalFPS = new FPS_SDKPrivate(dataShareCenter, mFrameLastTime_ns, now, fps);
                    audience.perform(GrapherFramesCallback.this, finalFPS);
                }
                mFrameLastTime_ns = now;
                // 每一次测试的间隔。
                repeat();
            }
        }
    }

    @Override
    protected Runnable initRunnable() {
        return new CalcuRunnable();
    }
}
