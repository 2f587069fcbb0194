/*
 * Singleton that reports app start-up timing once per run. update with type 0 marks the start
 * time, and type 1 resets state on exit. stc_endStartUpWithDuration then checks the durations,
 * fills a start-up bean with device details from the init data's extra info, queues it and blocks
 * repeats until the next exit.
 */
package com.dalnorix.data.acquisition.manager2.startup;

import com.dalnorix.data.acquisition.beanInternal.StartUpBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.utils.Log;

import java.util.Map;

public class STCBigDataStartUpManager extends STCBigDataBaseManager implements StartUp {
    private static volatile STCBigDataStartUpManager stcBigDataStartUpManager;
    /**
     * -1 means no start has been recorded since creation or since the last exit.
     */
    long beginStartUpTime = -1l;
    /**
     * Set after a successful report; further reports are refused until exitApp clears it.
     */
    boolean hasUploadStartUp;

    private STCBigDataStartUpManager(STCDataShareCenter dataCenter, IDataManager dataManager) {
        super(dataCenter, dataManager);
    }

    /**
     * Built once under a class lock; later calls return the existing instance and ignore their
     * arguments.
     */
    public static STCBigDataStartUpManager getInstance(STCDataShareCenter dataCenter, IDataManager dataManager) {
        if (stcBigDataStartUpManager == null) {
            synchronized (STCBigDataStartUpManager.class) {
                if (stcBigDataStartUpManager == null) {
                    stcBigDataStartUpManager = new STCBigDataStartUpManager(dataCenter, dataManager);
                }
            }
        }
        return stcBigDataStartUpManager;
    }

    @Override
    public void stc_endStartUpWithDuration(long total_duration, long ad_duration) {
        if (hasUploadStartUp) {
            Log.e("-STARTUP ", "has upload start up");
            return;
        }
        // Both durations must be non-negative and the ad part strictly shorter than the total. A
        // total of 5000 with an ad of 2000 is reported, while an ad of 5000 with a total of 5000
        // is only logged. A rejected call leaves hasUploadStartUp false, so a later valid call can
        // still report.
        if ((total_duration >= 0) && (ad_duration >= 0) && (ad_duration < total_duration)) {
            StartUpBean_SDKPrivate bean = new StartUpBean_SDKPrivate(getDataCenter());
            bean.setAd_duration(String.valueOf(ad_duration));
            bean.setDuration(String.valueOf(total_duration));

            // Each listed key is read from the extra info map. A missing or null value becomes an
            // empty string and any other value becomes its toString, so an Integer 2048 under
            // memory_size becomes "2048". Without init data or extra info, these fields are not
            // set.
            if (getDataCenter().getInitData() != null && getDataCenter().getInitData().getExtInfo() != null) {
                Map<String, Object> extInfo = getDataCenter().getInitData().getExtInfo();
                bean.setFactory_id(extInfo.get("factory_id") == null ? "" : extInfo.get("factory_id").toString());
                bean.setDevice_version(extInfo.get("device_version") == null ? "" : extInfo.get("device_version").toString());
                bean.setSoft_version(extInfo.get("soft_version") == null ? "" : extInfo.get("soft_version").toString());
                bean.setSerial_number(extInfo.get("serial_number") == null ? "" : extInfo.get("serial_number").toString());
                bean.setCa_number(extInfo.get("ca_number") == null ? "" : extInfo.get("ca_number").toString());
                bean.setAc_code(extInfo.get("ac_code") == null ? "" : extInfo.get("ac_code").toString());
                bean.setCpu_type(extInfo.get("cpu_type") == null ? "" : extInfo.get("cpu_type").toString());
                bean.setRelease_date(extInfo.get("release_date") == null ? "" : extInfo.get("release_date").toString());
                bean.setLauncher_version(extInfo.get("launcher_version") == null ? "" : extInfo.get("launcher_version").toString());
                bean.setGpu(extInfo.get("gpu") == null ? "" : extInfo.get("gpu").toString());
                bean.setCpu(extInfo.get("cpu") == null ? "" : extInfo.get("cpu").toString());
                bean.setFrequency(extInfo.get("frequency") == null ? "" : extInfo.get("frequency").toString());
                bean.setMemory_size(extInfo.get("memory_size") == null ? "" : extInfo.get("memory_size").toString());
                bean.setStorage(extInfo.get("storage") == null ? "" : extInfo.get("storage").toString());
                bean.setApp_channel(extInfo.get("app_channel") == null ? "" : extInfo.get("app_channel").toString());
            }
            enqueue(bean, StartUpBean_SDKPrivate.class);
            hasUploadStartUp = true;
        } else {
            Log.e("-STARTUP ", "upload start up error--->total_duration=" + total_duration + ",ad_duration=" + ad_duration);
        }

    }


    @Override
    public void stc_endStartUpWithDuration(long ad_duration) {
        long currentTime = System.nanoTime();
        // The total is a System.nanoTime difference, so it is in nanoseconds. Without a recorded
        // start it is -1, which the two-argument check rejects.
        long total_duration = beginStartUpTime == -1l ? -1l : currentTime - beginStartUpTime;
        stc_endStartUpWithDuration(total_duration, ad_duration);
    }

    @Override
    public void update(int type, Object o) {
        // Base handling runs first; types other than 0 and 1 get nothing more here.
        super.update(type, o);
        switch (type) {
            case 0:
                beginStartUp();
                break;
            case 1:
                exitApp();
                break;
        }
    }

    void beginStartUp() {
        beginStartUpTime = System.nanoTime();
    }

    void exitApp() {
        hasUploadStartUp = false;
        beginStartUpTime = -1l;
    }
}
