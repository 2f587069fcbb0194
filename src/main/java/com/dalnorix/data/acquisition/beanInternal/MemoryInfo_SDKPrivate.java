/*
 * Internal performance record holding one memory sample: the process vss, rss, pss and uss, plus
 * the system's available memory, total memory, low-memory flag and threshold. Every value comes
 * through the constructor and none has a setter, so a sample is fixed once built.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

/**
 * 内部性能日志对象（内存），数值单位为KB
 */
public class MemoryInfo_SDKPrivate extends BaseBean_SDKPrivate {
    private long t;// 抽样时间
    private long vss;
    private long rss;
    private long pss;
    private long uss;
    private long availMem;// 系统可用内存
    /**
     * Stored exactly as passed in; it is not recomputed here from availMem and threshold.
     */
    private boolean lowMemory;// 系统是否低内存
    private long threshold;// 低内存阈值
    private long totalMem;// 系统总内存

    public MemoryInfo_SDKPrivate(STCDataShareCenter dataShareCenter, long t, long vss, long rss, long pss, long uss,
                                 long availMem, boolean lowMemory, long threshold, long totalMem) {
        super(dataShareCenter);
        this.t = t;
        this.vss = vss;
        this.rss = rss;
        this.pss = pss;
        this.uss = uss;
        this.availMem = availMem;
        this.lowMemory = lowMemory;
        this.threshold = threshold;
        this.totalMem = totalMem;
        // Assigned after super(), so it replaces whatever the base constructor left in log_type.
        log_type = "performance";
    }

    public long getT() {
        return t;
    }

    public long getVss() {
        return vss;
    }

    public long getRss() {
        return rss;
    }

    public long getPss() {
        return pss;
    }

    public long getUss() {
        return uss;
    }

    public long getAvailMem() {
        return availMem;
    }

    public boolean isLowMemory() {
        return lowMemory;
    }

    public long getThreshold() {
        return threshold;
    }

    public long getTotalMem() {
        return totalMem;
    }
}
