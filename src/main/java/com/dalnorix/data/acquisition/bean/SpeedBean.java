/*
 * Speed-test event record holding a list of SpeedJsonBean entries on top of the common BaseBean
 * fields. clone gives a copy whose list and entries are new objects.
 */
package com.dalnorix.data.acquisition.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 测速事件
 */
public class SpeedBean extends BaseBean {
    private List<SpeedJsonBean> speed_log;

    public SpeedBean(List<SpeedJsonBean> speedJson) {
        super();
        this.speed_log = speedJson;
    }

    @Override
    public String toString() {
        return "SpeedBean{" +
                "speed_log=" + speed_log.toString() +
                '}';
    }

    public List<SpeedJsonBean> getSpeed_log() {
        return speed_log;
    }

    /**
     * deep clone一个实例
     *
     * @return 返回一个实例
     */
    @Override
    public SpeedBean clone() {
        // A null list stays null; otherwise each entry is copied with SpeedJsonBean.clone. The new
        // record runs BaseBean's constructor again, so its common fields come from the share
        // center as it is now, not from this instance.
        SpeedBean speedBean;
        ArrayList<SpeedJsonBean> speedJsonBeans = null;
        if (speed_log != null) {
            speedJsonBeans = new ArrayList<>();
            for (SpeedJsonBean item : speed_log) {
                SpeedJsonBean speedJsonBean = item.clone();
                speedJsonBeans.add(speedJsonBean);
            }
        }
        speedBean = new SpeedBean(speedJsonBeans);
        return speedBean;
    }
}
