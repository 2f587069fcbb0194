/*
 * Samples this app's memory by running procrank filtered by the package name and reading the VSS,
 * RSS, PSS and USS columns from the output. It adds device-wide figures from ActivityManager.
 * start posts MemRunnable after the interval, and a successful run reports one
 * MemoryInfo_SDKPrivate and calls repeat. When anything in the run throws, error is reported and
 * repeat is not called on that path.
 */
package com.dalnorix.data.acquisition.manager2.performance.mem;

import android.app.ActivityManager;
import android.content.Context;

import com.dalnorix.data.acquisition.beanInternal.MemoryInfo_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.manager2.performance.AbsCollector;
import com.dalnorix.data.acquisition.manager2.performance.IAudience;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.ShellUtils;

/**
 * 内存监听器，采用读取android shell命令的方法
 * 监听PSS
 */

public class ShellMemCollector extends AbsCollector {
    ActivityManager am = (ActivityManager) ContextUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);


    public ShellMemCollector(String clientId) {
        super(clientId);

    }

    @Override
    public void start(STCDataShareCenter dataShare, IAudience audienceParam, int intervalNew) {
        super.start(dataShare, audienceParam, intervalNew);
        handler.postDelayed(runnable, (long) interval);
    }

    @Override
    protected Runnable initRunnable() {
        return new MemRunnable();
    }

    class MemRunnable implements Runnable {

        @Override
        public void run() {
            if (isCollecting()) {
                try {
                    ShellUtils.CommandResult cr = ShellUtils.execCommand("procrank |grep " + ContextUtil.getContext().getPackageName(), ShellUtils.checkRootPermission());
                    // A non-zero exit reports an error but does not return, so parsing still runs
                    // on successMsg, and unusable output ends in the catch below.
                    if (cr.result != 0) {
                        if (audience != null) {
                            if (isCollecting) {
                                audience.error(ShellMemCollector.this);
                            }
                        }
                    }
                    String infos = cr.successMsg;
                    infos = infos.trim();
                    // The output is split on whitespace, newlines included, so columns come from
                    // the first matched line: index 0 is the pid and indices 1 to 4 are VSS, RSS,
                    // PSS and USS.
                    String[] pids = infos.split("\\s+");
                    long vss;
                    long rss;
                    long pss;
                    long uss;
                    // A trailing K is removed before parsing. Example: "1234 50000K 40000K 20000K
                    // 15000K com.example" gives vss 50000, rss 40000, pss 20000 and uss 15000.
                    vss = Long.parseLong(pids[1].endsWith("K") ? pids[1].substring(0, pids[1].length() - 1) : pids[1]);
                    rss = Long.parseLong(pids[2].endsWith("K") ? pids[2].substring(0, pids[2].length() - 1) : pids[2]);
                    pss = Long.parseLong(pids[3].endsWith("K") ? pids[3].substring(0, pids[3].length() - 1) : pids[3]);
                    uss = Long.parseLong(pids[4].endsWith("K") ? pids[4].substring(0, pids[4].length() - 1) : pids[4]);
                    ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(outInfo);
                        if (audience != null&&isCollecting()) {
                            // Device memory is divided by 1024 to turn bytes into kilobytes, the
                            // same unit as procrank's K values.
                            MemoryInfo_SDKPrivate memInfo = new MemoryInfo_SDKPrivate(dataShareCenter, System.currentTimeMillis(),
                                    vss, rss, pss, uss, outInfo.availMem / 1024, outInfo.lowMemory, outInfo.threshold / 1024, outInfo.totalMem / 1024);
                            audience.perform(ShellMemCollector.this, memInfo);
                        }
                        repeat();
                } catch (Exception e) {
                    if (audience != null) {
                        if (isCollecting) {
                            audience.error(ShellMemCollector.this);
                        }
                    }
                }

            }
        }
    }
}
