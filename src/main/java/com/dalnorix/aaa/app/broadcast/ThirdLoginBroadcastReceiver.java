/*
 * Relays a third-party login broadcast to the login screen. It copies session_id, package_name and
 * cp_id into a Bundle under "xul_behavior_params" and starts the activity that handles the login
 * action; cp_id is stored under the key "cpId".
 */
package com.dalnorix.aaa.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnorix.aaa.app.App;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 第三方登录，将收到的登录信息转发给登录页面
 */

public class ThirdLoginBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ThirdLoginBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        XulLog.d(TAG, "onReceive");
        String sessionId = intent.getStringExtra("session_id");//用户校验信息
        String packageName = intent.getStringExtra("package_name");//发送广播者的包名
        String cpId = intent.getStringExtra("cp_id");
        // Only whether a session id arrived is logged, not its value.
        XulLog.d(TAG, "sessionId received: " + (sessionId != null)
                + " packageName: " + packageName);


        Intent newIntent = new Intent("com.dalnorix.aaa.app.third.login");
        Bundle bundle = new Bundle();
        bundle.putString("session_id", sessionId);
        bundle.putString("package_name", packageName);
        bundle.putString("cpId", cpId);
        newIntent.putExtra("xul_behavior_params", bundle);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        App.getAppContext().startActivity(newIntent);
    }
}
