/*
 * Base for processors that turn one input bean into an SDK-private result bean. Subclasses keep
 * the input in i and their own fields, and getResult builds a new result from the shared data
 * center and i. A user counter lets ProcessorPool tell whether a pooled processor is already lent
 * out.
 */
package com.dalnorix.data.acquisition.manager2.processor;

import com.dalnorix.data.acquisition.beanExternal.BaseBeanExternal;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbsProcessor<I extends BaseBeanExternal, O extends BaseBean_SDKPrivate> implements IDataProcessor<I, O> {

    protected STCDataShareCenter dataCenter;
    protected I i;
    /**
     * Count of current holders: use and unuse change it, and isUsing is true while it is above
     * zero.
     */
    protected AtomicInteger user = new AtomicInteger();

    public AbsProcessor(STCDataShareCenter dataCenter, I i) {
        this.dataCenter = dataCenter;
        this.i = i;
    }

    public AbsProcessor(STCDataShareCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public void process(I i) {

    }

    @Override
    public O getResult() {
        return createResult(dataCenter, i);
    }

    public boolean isUsing() {
        return user.get() > 0;
    }

    public void use() {
        user.incrementAndGet();
    }

    public void unuse() {
        user.decrementAndGet();
    }


    protected abstract O createResult(STCDataShareCenter dataCenter, I i);
}
