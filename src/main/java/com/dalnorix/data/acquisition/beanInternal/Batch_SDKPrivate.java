/*
 * Internal log record carrying only the common fields; it sets no log type of its own, so log_type
 * stays null unless setLog_type is called.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

/**
 * 批量日志对象
 */
public class Batch_SDKPrivate extends BaseBean_SDKPrivate {

    public Batch_SDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
    }
}
