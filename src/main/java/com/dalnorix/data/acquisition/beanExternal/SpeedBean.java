/*
 * Wraps a list of SpeedJsonBean speed-test entries; the caller's list is kept by reference.
 */
package com.dalnorix.data.acquisition.beanExternal;

import java.util.List;

/**
 * 测速事件数据
 */
public class SpeedBean {
    public List<SpeedJsonBean> speed_log;

    public SpeedBean(List<SpeedJsonBean> speed_log) {
        this.speed_log = speed_log;
    }
}
