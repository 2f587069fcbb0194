/*
 * Performance log record for the frame rate measured over a sampling window from bt to et, tagged
 * with log type "performance".
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.math.BigDecimal;

/**
 * 内部性能日志对象（FPS）
 */
public class FPS_SDKPrivate extends BaseBean_SDKPrivate {
    private long bt;// 采样起始时间
    private long et;// 采样结束时间
    private double fps;// 帧率

    public FPS_SDKPrivate(STCDataShareCenter dataShareCenter, long bt, long et, double fps) {
        super(dataShareCenter);
        this.bt = bt;
        this.et = et;
        // Rounded half-up to two decimals, so 0.125 becomes 0.13; a NaN or infinite rate throws
        // NumberFormatException. bt and et are stored unchecked, so et may precede bt.
        this.fps = new BigDecimal(fps).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        log_type = "performance";
    }

    public long getBt() {
        return bt;
    }

    public void setBt(long bt) {
        this.bt = bt;
    }

    public long getEt() {
        return et;
    }

    public void setEt(long et) {
        this.et = et;
    }

    public double getFps() {
        return fps;
    }

    public void setFps(double fps) {
        this.fps = fps;
    }
}
