/*
 * Lazily created singleton that turns a caller's ErrorBean into the SDK's internal
 * ErrorBean_SDKPrivate, adds the current page and user context, and queues it through the base
 * manager's enqueue.
 */
package com.dalnorix.data.acquisition.manager2.error;

import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanInternal.ErrorBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;

public class STCBigDataErrorManager extends STCBigDataBaseManager implements IError {

    private static volatile STCBigDataErrorManager stcBigDataErrorManager = null;
    private STCBigDataErrorManager(STCDataShareCenter dataCenter, IDataManager dataManager) {
        super(dataCenter, dataManager);
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the arguments are used
     * only on the first call and ignored afterwards.
     */
    public static STCBigDataErrorManager getInstance(STCDataShareCenter stcDataShareCenter, IDataManager iDataManager) {
        if (stcBigDataErrorManager == null) {
            synchronized (STCBigDataErrorManager.class) {
                if (stcBigDataErrorManager == null) {
                    stcBigDataErrorManager = new STCBigDataErrorManager(stcDataShareCenter, iDataManager);
                }
            }
        }
        return stcBigDataErrorManager;
    }

    /**
     * error must not be null, since its getters are read directly; the four error fields are
     * copied as given, while page id, page sid and user id come from the data center at the moment
     * of the call.
     */
    @Override
    public void stc_sendErrorDataObj(ErrorBean error) {
        ErrorBean_SDKPrivate basePrivate = new ErrorBean_SDKPrivate(STCDataShareCenter.getDataCenter());
        basePrivate.setError_code(error.getError_code());
        basePrivate.setError_desc(error.getError_desc());
        basePrivate.setError_info(error.getError_info());
        basePrivate.setError_type(error.getError_type());
        basePrivate.setPage_id(getDataCenter().getPage_id());
        basePrivate.setPage_sid(getDataCenter().getPage_sid());
        basePrivate.setUser_id(getDataCenter().getUserId());
        enqueue(basePrivate, ErrorBean_SDKPrivate.class);
    }


}
