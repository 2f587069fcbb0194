/*
 * Contract for a reporting manager: it accepts one bean or a list of beans to report, and starts
 * or stops its background sending.
 */
package com.dalnorix.data.acquisition.data2.manager;

import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;

import java.util.List;

public interface IDataManager {

    /**
     * 上报数据接口，支持正常数据上报和心跳数据上报，接口内会进行类型的区分
     */
    void handleData(BaseBean_SDKPrivate t, Class clazz, boolean isBatch);

    void handleData(List<BaseBean_SDKPrivate> list, Class clazz, boolean isBatch);

    /**
     * 开启上报线程
     */
    public void start();

    /**
     * 停止上报线程
     */
    public void stop();
}
