/*
 * Contract for managers that share a data center, queue beans for handling under a class key, and
 * take typed updates.
 */
package com.dalnorix.data.acquisition.manager2;

import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.util.List;

public interface IBaseManager {

    STCDataShareCenter getDataCenter();

    void enqueue(BaseBean_SDKPrivate bean, Class clazz);

    void enqueue(List<BaseBean_SDKPrivate> beans, Class clazz);


    void update(int type, Object obj);

}
