/*
 * Process-wide singleton that wraps an incoming speed bean's log in an SDK-private bean and queues
 * it through the base manager.
 */
package com.dalnorix.data.acquisition.manager2.speed;

import com.dalnorix.data.acquisition.beanExternal.SpeedBean;
import com.dalnorix.data.acquisition.beanInternal.SpeedBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;

public class STCBigDataSpeedManager extends STCBigDataBaseManager implements ISpeed {
    private static volatile STCBigDataSpeedManager stcBigDataSpeedManager;


    private STCBigDataSpeedManager(STCDataShareCenter dataCenter, IDataManager dataManager) {
        super(dataCenter, dataManager);
    }

    /**
     * Double-checked locking on a volatile field builds the instance once. The arguments are used
     * only by the first call and ignored afterwards.
     */
    public static STCBigDataSpeedManager getInstance(STCDataShareCenter dataCenter, IDataManager dataManager) {
        if (stcBigDataSpeedManager == null) {
            synchronized (STCBigDataSpeedManager.class) {
                if (stcBigDataSpeedManager == null) {
                    stcBigDataSpeedManager = new STCBigDataSpeedManager(dataCenter, dataManager);
                }
            }
        }
        return stcBigDataSpeedManager;
    }

    @Override
    public void stc_sendErrorDataObj(SpeedBean speedBean) {
        // The data center comes from the static STCDataShareCenter.getDataCenter(), not from the
        // one given to getInstance. The bean is queued together with its class.
        SpeedBean_SDKPrivate speedBean_sdkPrivate = new SpeedBean_SDKPrivate(STCDataShareCenter.getDataCenter(), speedBean.speed_log);
        enqueue(speedBean_sdkPrivate, SpeedBean_SDKPrivate.class);
    }
}
