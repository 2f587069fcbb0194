/*
 * Turns each user action into a UserActionBean_SDKPrivate and queues it, keeping the shared data
 * center's session and last-action time current. Before a bean is built, action checks whether the
 * session has expired since the last recorded action and, if so, refreshes and uploads it. The
 * session id is read only after that check, so any refresh runs first. Both action and update with
 * code 0 store the current monotonic time in milliseconds, which the next expiry check compares
 * against.
 */
package com.dalnorix.data.acquisition.manager2.userAction;

import com.dalnorix.data.acquisition.beanInternal.UserActionBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.manager2.processor.UserActionProcessor;

public class UserActionManager extends STCBigDataBaseManager implements IUserAction {
    /**
     * Volatile, so a thread that skips the lock in getInstance still sees a fully built instance.
     */
    private static volatile UserActionManager userActionManager;

    private UserActionManager(STCDataShareCenter dataCenter,
                              IDataManager dataManager) {
        super(dataCenter, dataManager);
    }


    /**
     * Double-checked creation: the arguments are used only by the call that builds the instance,
     * and later calls return it unchanged whatever they pass.
     */
    public static UserActionManager getInstance(STCDataShareCenter dataCenter,
                                                IDataManager dataManager) {
        if (userActionManager == null) {
            synchronized (UserActionManager.class) {
                if (userActionManager == null) {
                    userActionManager = new UserActionManager(dataCenter, dataManager);
                }
            }
        }
        return userActionManager;
    }

    @Override
    public void action(UserActionData userActionData) {
        //判断是否过期，过期就刷新并上报session信息
        if (Dispatcher.getInstance().getAppSession().isSessionIDExpired(getDataCenter().getLastActionTime()))
            Dispatcher.getInstance().getAppSession().refreshAndUpload();
        // The processor supplies the base bean, and the event fields from the input are then
        // copied over it.
        UserActionProcessor userActionProcessor = new UserActionProcessor(getDataCenter(), userActionData);
        UserActionBean_SDKPrivate userActionBean = userActionProcessor.getResult();
        userActionBean.setEvent_name(userActionData.event_name);
        userActionBean.setEvent_source(userActionData.event_source);
        userActionBean.setEvent_target(userActionData.event_target);
        userActionBean.setEvent_time(userActionData.event_time);
        userActionBean.setPage_sid(userActionData.page_sid);

        userActionBean.putEventValueAll(userActionData.event_value);
        userActionBean.setSession_id(getDataCenter().getSession_id());
        // Queued only after the session id is set, so the bean carries the id that is current
        // after any refresh.
        enqueue(userActionBean, UserActionBean_SDKPrivate.class);
        // Nanoseconds divided by 1,000,000 gives milliseconds, e.g. 5,000,000,000 ns becomes 5000;
        // nanoTime is monotonic, not a wall-clock time.
        long time = System.nanoTime() / 1000000;
        getDataCenter().setLastActionTime(time);
    }

    @Override
    public void update(int what, Object obj) {
        switch (what) {
            // Code 0 marks activity: it refreshes the last action time, and when global detection
            // reports the launcher it clears the event source. Any other code is ignored.
            case 0:
                long time = System.nanoTime() / 1000000;
                getDataCenter().setLastActionTime(time);
//                判断是否是离开launcher界面，是否需要更新dataCenter中的eventSource
                if (Dispatcher.getInstance().getGlobalDetect().globalDetect()&&Dispatcher.getInstance().getGlobalDetect().isLauncher())
                {
                    getDataCenter().setEventSource("");
                }
                break;
            default:
                break;
        }
    }

}
