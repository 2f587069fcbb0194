/*
 * Broadcast bridge for session ids: sendNewSession2Launcher sends an implicit broadcast that
 * carries the id under PARAM_SESSION_ID. onReceive acts only on that action and only when the
 * global detector reports the launcher, forwarding the id to NoticeManager as message 515.
 */
package com.dalnorix.data.acquisition.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;
import com.dalnorix.data.acquisition.utils.Log;

public class SessionIdUpdatedReceiver extends BroadcastReceiver {
    public static final String ACTION_SESSION_UPDATED_BY_SP = "com.dalnorix.bigdata.session.updated";
    public static final String PARAM_SESSION_ID = "session_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TextUtils.equals(ACTION_SESSION_UPDATED_BY_SP, intent.getAction())) {
            return;
        }
        if (Dispatcher.getInstance().getGlobalDetect().isLauncher()) {
            // If the extra is missing, this is null and null is still forwarded.
            String sessionId = intent.getStringExtra(PARAM_SESSION_ID);
            Log.e("-GLOBAL", "onReceive sessionId:" + sessionId);
            NoticeManager.getInstance().sendMessage(515, sessionId);
        }
    }

    public static void sendNewSession2Launcher(Context context, String sessionId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_SESSION_UPDATED_BY_SP);
        intent.putExtra(PARAM_SESSION_ID, sessionId);

        context.sendBroadcast(intent);
    }
}
