/*
 * Samples this process's memory through ActivityManager on a repeating timer. start posts
 * MemRunnable after the interval. Each run reads the process's Debug.MemoryInfo and the
 * device-wide ActivityManager.MemoryInfo, reports both as one MemoryInfo_SDKPrivate and calls
 * repeat.
 */
package com.dalnorix.data.acquisition.manager2.performance.mem;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.dalnorix.data.acquisition.beanInternal.MemoryInfo_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.manager2.performance.AbsCollector;
import com.dalnorix.data.acquisition.manager2.performance.IAudience;
import com.dalnorix.data.acquisition.utils.ContextUtil;

/**
 * 内存监听器，采用读取android官方 api的方法
 */

public class APIMemCollector  extends AbsCollector {
    ActivityManager am = (ActivityManager) ContextUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * The pid is fixed at construction, so every sample describes the process that created the
     * collector.
     */
    int pId = android.os.Process.myPid();


    public APIMemCollector(String clientId) {
        super(clientId);

    }

    @Override
    public void start(STCDataShareCenter dataShareCenterParam, IAudience audienceParam, int intervalNew) {
        super.start(dataShareCenterParam, audienceParam, intervalNew);
        handler.postDelayed(runnable, (long) interval);
    }

    @Override
    protected Runnable initRunnable() {
        return new MemRunnable();
    }

    class MemRunnable implements Runnable {

        @Override
        public void run() {
            if (isCollecting) {
                Debug.MemoryInfo[] dinfos = am.getProcessMemoryInfo(new int[]{pId});
                // vss is never filled on this path and is always reported as 0; uss and rss stay 0
                // below API 19.
                long vss = 0;
                long uss = 0;
                long rss = 0;
                if (Build.VERSION.SDK_INT >= 19) {
                    // uss is the process's private pages, dirty plus clean; rss adds the shared
                    // pages to that sum. These totals are in kilobytes.
                    uss =  dinfos[0].getTotalPrivateDirty()+dinfos[0].getTotalPrivateClean();
                    rss =  (dinfos[0].getTotalPrivateDirty()+dinfos[0].getTotalPrivateClean())
                    +(dinfos[0].getTotalSharedClean()+dinfos[0].getTotalSharedDirty());
                }
                long pss = dinfos[0].getTotalPss();

                ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(outInfo);
                if (audience != null) {
                    // The device fields are in bytes and are divided by 1024 to match the kilobyte
                    // process figures; for example, 2147483648 bytes available becomes 2097152.
                    MemoryInfo_SDKPrivate memInfo = new MemoryInfo_SDKPrivate(dataShareCenter, System.currentTimeMillis(),
                            vss, rss, pss, uss, outInfo.availMem / 1024, outInfo.lowMemory, outInfo.threshold / 1024, outInfo.totalMem / 1024);
                    audience.perform(APIMemCollector.this, memInfo);

                }
                repeat();
            }
        }
    }

}
