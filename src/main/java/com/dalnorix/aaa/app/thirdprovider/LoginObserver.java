/*
 * Keeps one registered LoginObserver on the default XulMessageCenter and, on each
 * EVENT_USER_CHANGED message, sends an app-wide broadcast with a fixed action. init() unregisters
 * any previous instance before creating a new one, because the constructor registers itself.
 */
package com.dalnorix.aaa.app.thirdprovider;

import android.content.Intent;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

public class LoginObserver {

    private static LoginObserver observer = null;

    public static void init() {
        if (observer != null) {
            XulMessageCenter.getDefault().unregister(observer);
        }
        observer = new LoginObserver();
    }

    public LoginObserver() {
        XulMessageCenter.getDefault().register(this);
    }


    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onLoginSuccess(Object object) {
        XulLog.i("LoginObserver", "ObserverTwLogin  EVENT_USER_CHANGED@@!!!");
        Intent intent = new Intent();
        intent.setAction("TianWeiLoginSuccess");
        App.getAppContext().sendBroadcast(intent);
    }
}
