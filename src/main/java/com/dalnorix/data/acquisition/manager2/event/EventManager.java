/*
 * Singleton that converts a user event into a UserActionData record and passes it to the
 * Dispatcher's user-action handler; getInstance uses double-checked locking, so only the first
 * call's arguments take effect.
 */
package com.dalnorix.data.acquisition.manager2.event;

import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class EventManager extends STCBigDataBaseManager implements IEvent{

    private static volatile EventManager eventManager = null;
    private EventManager(STCDataShareCenter dataCenter, IDataManager dataManager) {
        super(dataCenter,dataManager);
    }

    public static EventManager getInstance(STCDataShareCenter dataCenter,IDataManager dataManager) {
        if (eventManager == null) {
            synchronized (EventManager.class) {
                if (eventManager == null) {
                    eventManager = new EventManager(dataCenter,dataManager);
                }
            }
        }
        return eventManager;
    }
    @Override
    public void onEvent(String event_name, String event_source, String event_target, Map<String, Object> event_value) {
        // event_value is copied entry by entry into a fresh map, so a null map simply yields no
        // extras and later changes to the caller's map do not reach the record.
        HashMap<String,Object> extras = new HashMap<>();
        if (event_value!=null){
            for (Map.Entry<String, Object> entry : event_value.entrySet()) {
                extras.put(entry.getKey(), entry.getValue());
            }
        }

        UserActionData userAction = new UserActionData();
        userAction.event_name = event_name;
        userAction.event_source = event_source;
        userAction.event_target = event_target;
        // event_time is the current epoch time in milliseconds, stored as a decimal string.
        userAction.event_time = String.valueOf(System.currentTimeMillis());
        // Ad events named show_ad or click_ad get a fresh UUID as page_sid rather than the current
        // page's sid; comparing on the constant side keeps a null event_name from throwing.
        if (ACTION_SHOW_AD.equals(event_name) || ACTION_CLICK_AD.equals(event_name)){
            userAction.page_sid = Tools.getUUID();
        }else {
            userAction.page_sid = getDataCenter().getPage_sid();
        }
        userAction.event_value.putAll(extras);
        Dispatcher.getInstance().getUserAction().action(userAction);
    }
    private static final String ACTION_CLICK_AD = "click_ad";
    private static final String ACTION_SHOW_AD = "show_ad";
}
