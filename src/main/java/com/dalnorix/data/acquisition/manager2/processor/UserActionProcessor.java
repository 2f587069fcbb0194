/*
 * Builds a user action bean by copying the public fields of a UserActionData into it. reset sets
 * the input on a pooled instance before getResult is called.
 */
package com.dalnorix.data.acquisition.manager2.processor;

import com.dalnorix.data.acquisition.beanInternal.UserActionBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

public class UserActionProcessor extends AbsProcessor<UserActionData, UserActionBean_SDKPrivate> {

    public UserActionProcessor(STCDataShareCenter dataCenter) {
        super(dataCenter);
    }

    public UserActionProcessor(STCDataShareCenter dataCenter, UserActionData userActionData) {
        super(dataCenter, userActionData);
    }

    public void reset(UserActionData userActionData) {
        this.i = userActionData;
    }

    /**
     * Unlike the page and play processors, this takes the event time from the input as given
     * rather than stamping it with the current clock. The event value map is handed to
     * putEventValueAll.
     */
    @Override
    protected UserActionBean_SDKPrivate createResult(STCDataShareCenter dataCenter, UserActionData userActionData) {

        UserActionBean_SDKPrivate userActionBean_sdkPrivate = new UserActionBean_SDKPrivate(dataCenter);
        userActionBean_sdkPrivate.setPage_sid(userActionData.page_sid);
        userActionBean_sdkPrivate.setEvent_time(userActionData.event_time);
        userActionBean_sdkPrivate.setEvent_source(userActionData.event_source);
        userActionBean_sdkPrivate.setEvent_target(userActionData.event_target);
        userActionBean_sdkPrivate.putEventValueAll(userActionData.event_value);


        return userActionBean_sdkPrivate;
    }
}
