/*
 * Base for managers that hand beans to an IDataManager on ThreadManager's single background thread
 * and listen for notices. The constructor registers each instance with NoticeManager, so a
 * subclass receives notices as soon as it is built. update does nothing here and is meant for
 * subclasses to override.
 */
package com.dalnorix.data.acquisition.manager2;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.type.Strategy;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.manager2.notice.INoticeListener;
import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;
import com.dalnorix.data.acquisition.utils.Log;

import java.util.List;

public abstract class STCBigDataBaseManager implements IBaseManager, INoticeListener {
    protected IDataManager    dataManager;
    protected STCDataShareCenter dataCenter;

    public STCBigDataBaseManager(STCDataShareCenter dataCenter, IDataManager dataManager) {
        this.dataCenter = dataCenter;
        this.dataManager = dataManager;
        NoticeManager.getInstance().regist(this);
    }

    @Override
    public STCDataShareCenter getDataCenter() {
        return dataCenter;
    }

    @Override
    public void enqueue(final BaseBean_SDKPrivate bean, final Class clazz) {
        // Work is posted rather than run inline, so handleData runs off the caller's thread and in
        // posting order.
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                // Under the BATCH strategy a single bean is handled under
                // BaseBean_SDKPrivate.class instead of the given class. The list overload below
                // always passes clazz unchanged.
                if (STCBigDataConfig.getStrategy() == Strategy.BATCH) {
                    dataManager.handleData(bean, BaseBean_SDKPrivate.class, true);
                } else {
                    dataManager.handleData(bean, clazz, true);
                }
            }
        });
    }

    @Override
    public void enqueue(final List<BaseBean_SDKPrivate> beans, final Class clazz) {
        Log.d("-DATA-MANAGER", "enqueue start:" + clazz);
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                Log.d("-DATA-MANAGER", "enqueue executed:" + String.valueOf(clazz));
                // The list is handed over by reference when the posted task runs, not when enqueue
                // is called.
                dataManager.handleData(beans, clazz, true);
            }
        });
    }

    @Override
    public void update(int type, Object obj) {
    }
}
