/*
 * Internal log record holding copies of speed-test records, each stamped with the current session
 * id so the caller's records keep their own ids.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.beanExternal.SpeedJsonBean;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 内部测速日志对象
 */
public class SpeedBean_SDKPrivate extends BaseBean_SDKPrivate {
    private List<SpeedJsonBean> speed_log;// 测速数据

    public SpeedBean_SDKPrivate(STCDataShareCenter dataShareCenter, List<SpeedJsonBean> speed_log) {
        super(dataShareCenter);
        // A null input leaves speed_log null; a null element in the input list throws a
        // NullPointerException when clone is called on it.
        if (speed_log != null) {
            this.speed_log = new ArrayList<SpeedJsonBean>();
            for (SpeedJsonBean action : speed_log) {
                SpeedJsonBean action2 = action.clone();
                action2.t_sid = dataShareCenter.getSession_id();
                this.speed_log.add(action2);
            }
        }
    }

    public List<SpeedJsonBean> getSpeed_log() {
        return speed_log;
    }

    /**
     * Stores the list as given, without cloning or stamping session ids.
     */
    public void setSpeed_log(List<SpeedJsonBean> speed_log) {
        this.speed_log = speed_log;
    }
}
