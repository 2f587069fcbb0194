/*
 * Owns a name-keyed map of performance collectors and acts as the IAudience they report to. Shell
 * memory and CPU collectors are always registered, and the FPS collector only on API 16 or above.
 * The start methods take seconds and hand collectors milliseconds. Each bean a collector delivers
 * is enqueued as a batch through the base manager, and a failing shell memory collector is
 * replaced by an API-based one under the same name.
 */
package com.dalnorix.data.acquisition.manager2.performance;

import android.os.Build;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.Batch_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.manager2.performance.cpu.PROCCPUCollector;
import com.dalnorix.data.acquisition.manager2.performance.fps.GrapherFramesCallback;
import com.dalnorix.data.acquisition.manager2.performance.mem.APIMemCollector;
import com.dalnorix.data.acquisition.manager2.performance.mem.ShellMemCollector;
import com.dalnorix.data.acquisition.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 性能数据管理器
 */
public class PerformanceManager extends STCBigDataBaseManager implements IPerformance, IAudience {
    /**
     * These names double as map keys; startCollect(String) and stopCollect(String) look collectors
     * up by them.
     */
    public static String MEMINFO = "dalnorix_mem";
    public static String CPURATE = "dalnorix_cpu";
    public static String FPS = "dalnorix_fps";

    private Map<String, ICollector> collectors;

    private static volatile PerformanceManager performanceManager = null;

    /**
     * Only the first call's arguments are used; later calls return the existing instance.
     */
    public static PerformanceManager getInstance(STCDataShareCenter dataShareCenter, IDataManager dataManager) {
        if (performanceManager == null) {
            synchronized (PerformanceManager.class) {
                if (performanceManager == null) {
                    performanceManager = new PerformanceManager(dataShareCenter, dataManager);
                }
            }
        }
        return performanceManager;
    }

    public PerformanceManager(STCDataShareCenter dataCenter, IDataManager dataManager) {
        super(dataCenter, dataManager);

        collectors = new HashMap<String, ICollector>();
        ICollector memCollector = new ShellMemCollector(MEMINFO);
        ICollector cpuCollector = new PROCCPUCollector(CPURATE);

        collectors.put(memCollector.getName(), memCollector);
        collectors.put(cpuCollector.getName(), cpuCollector);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ICollector fpsCollector = new GrapherFramesCallback(FPS);
            collectors.put(fpsCollector.getName(), fpsCollector);
        }else {
            Log.e("-PERFORMANCE","(Build.VERSION.SDK_INT >= 16) is false! fps do not report");
        }
    }

    @Override
    public void startCollect(String name, int interval) {
        ICollector collector = collectors.get(name);
        if (null != collector) {
            // Unknown names are ignored, and a collector that is already running is left
            // untouched, so a new interval has no effect; e.g. interval 5 starts a stopped
            // collector at 5000 ms.
            if (!collector.isCollecting()) {
                collector.start(getDataCenter(), this, interval * 1000);
            }
        }
    }

    @Override
    public void stopCollect(String name) {
        ICollector collector = collectors.get(name);
        if (null != collector) {
            collector.quit();
        }
    }

    @Override
    public void startCollect(ICollector collector, int interval) {
        if (null == collector) {
            return;
        }

        String name = collector.getName();
        // A collector already registered under this name is stopped and replaced, so each name
        // maps to one collector.
        if (collectors.containsKey(name)) {
            ICollector oc = collectors.get(name);
            oc.quit();
        }
        collectors.put(name, collector);

        if (!collector.isCollecting()) {
            collector.start(getDataCenter(), this, interval * 1000);
        }
    }

    @Override
    public void stopCollect(ICollector collector) {
        if (null != collector) {
            // Stops whatever is registered under the collector's name, which may be a different
            // instance from the one passed.
            stopCollect(collector.getName());
        }
    }

    @Override
    public void startAll(int interval) {
        for (Map.Entry<String, ICollector> entry : collectors.entrySet()) {
            // Null entries and running collectors are skipped.
            if (null != entry.getValue() && !entry.getValue().isCollecting()) {
                entry.getValue().start(getDataCenter(), this, interval * 1000);
            }
        }
    }

    @Override
    public void stopAll() {
        for (Map.Entry<String, ICollector> entry : collectors.entrySet()) {
            if (null != entry.getValue()) {
                entry.getValue().quit();
            }
        }
    }

    /**
     * 发送性能数据到服务器
     */
    @Override
    public synchronized void perform(ICollector collector, BaseBean_SDKPrivate info) {
        // Synchronized because collectors may call in from their own threads at the same time;
        // each bean is enqueued as Batch_SDKPrivate.
        enqueue(info, Batch_SDKPrivate.class);
    }

    @Override
    public void error(ICollector collector) {
        Log.e("-PERFORMANCE", collector.getName() + " collect error ");
        collector.quit();

        // Only the shell memory collector has a fallback: an APIMemCollector takes its MEMINFO
        // slot via startCollect, using the configured interval in seconds. Other failed collectors
        // simply stay stopped.
        if (collector instanceof ShellMemCollector) {
            startCollect(new APIMemCollector(MEMINFO), STCBigDataConfig.getIntervalPerformance());
        }
    }
}
