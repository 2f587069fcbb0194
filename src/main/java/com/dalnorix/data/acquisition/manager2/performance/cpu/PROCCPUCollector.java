/*
 * Samples CPU load on a repeating timer by differencing cumulative CPU times read through
 * CPUUtils. start posts CPURunnable after the interval. The first run only stores a baseline. Each
 * later run turns the change since the previous run into an app CPU percentage and a whole-device
 * busy percentage, hands them to the audience, keeps the new readings as the next baseline and
 * calls repeat. The three float fields carry the baseline from one run to the next.
 */
package com.dalnorix.data.acquisition.manager2.performance.cpu;

import com.dalnorix.data.acquisition.beanInternal.CPURate_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.manager2.performance.AbsCollector;
import com.dalnorix.data.acquisition.manager2.performance.IAudience;
import com.dalnorix.data.acquisition.utils.CPUUtils;

/**
 * cpu监听器，采用读取系统的文件进行cpu性能采集
 */

public class PROCCPUCollector extends AbsCollector {


    public PROCCPUCollector(String clientId) {
        super(clientId);

    }


    /**
     * 上一次采样的cpu时间，-1表示尚未采样
     */
    float processCpuTime = -1;
    /**
     * The same -1 sentinel marks totalCpuTime as unset; run tests only the app and total fields
     * for it, so idletime has no check of its own.
     */
    float totalCpuTime = -1;
    float idletime = -1;


    @Override
    public void start(STCDataShareCenter dataShare, IAudience audienceParam, int intervalNew) {
        super.start(dataShare, audienceParam, intervalNew);
        handler.postDelayed(runnable, (long) interval);
    }

    class CPURunnable implements Runnable {

        @Override
        public void run() {
            if (isCollecting()) {
                // Both fields at -1 means there is no baseline yet, so this run only reads one and
                // reports nothing, because a rate needs two readings.
                if (processCpuTime == -1 && totalCpuTime == -1) {
                    processCpuTime = (float) CPUUtils.getAppCpuTime();
                    totalCpuTime = (float) CPUUtils.getTotalCpuTime();
                    idletime = (float) CPUUtils.getIdletime();
                    // A -1 reading is treated as a failed read: the error is reported and repeat
                    // is not called on this path.
                    if (processCpuTime == -1 || totalCpuTime == -1) {
                        if (audience != null) {
                            if (isCollecting) {

                                audience.error(PROCCPUCollector.this);
                            }
                        }
                    } else {

                        // 每一次测试的间隔。
                        repeat();
                    }

                } else {
                    float totalTime = CPUUtils.getTotalCpuTime();
                    float appTime = CPUUtils.getAppCpuTime();
                    float idle = (float) CPUUtils.getIdletime();
                    float cpuRate;
                    float totalCPuRate;
                    try {
                        // Both rates divide by the device-wide change in total time. Example: app
                        // time 400→450 and total 10000→11000 give 100*50/1000 = 5.
                        cpuRate = 100 * (appTime - processCpuTime) / (totalTime - totalCpuTime);
                        // Busy time is total minus idle, so this is the change in busy time over
                        // the change in total time; with idle 8000→8700, busy goes 2000→2300 and
                        // the rate is 100*300/1000 = 30.
                        totalCPuRate = 100 * (totalTime - idle - (totalCpuTime - idletime)) / (totalTime - totalCpuTime);
                    } catch (Exception e) {
                        // If the calculation throws, this sample is dropped, but the baseline
                        // still moves to the new readings so the next run compares against fresh
                        // values.
                        repeat();
                        processCpuTime = appTime;
                        totalCpuTime = totalTime;
                        idletime = idle;
                        return;
                    }
                    if (audience != null && isCollecting()) {
                        long timeStmp = System.currentTimeMillis();
                        // The device-wide rate is passed before the app rate.
                        CPURate_SDKPrivate cpuR = new CPURate_SDKPrivate(dataShareCenter, timeStmp, totalCPuRate, cpuRate);
                        audience.perform(PROCCPUCollector.this, cpuR);
                    }
                    processCpuTime = appTime;
                    totalCpuTime = totalTime;
                    idletime = idle;
                    repeat();
                }

            }
        }
    }

    @Override
    protected Runnable initRunnable() {
        return new CPURunnable();
    }
}
