/*
 * Receives results from collectors: perform gets each collected bean, and error signals a failed
 * collector.
 */
package com.dalnorix.data.acquisition.manager2.performance;

import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;

public interface IAudience {
    void perform(ICollector collector, BaseBean_SDKPrivate info);

    void error(ICollector collector);
}
