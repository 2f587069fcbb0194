/*
 * Registers one receiver for Intent.ACTION_CLOSE_SYSTEM_DIALOGS on the given context and hands it
 * a press listener. The receiver is created once, so the listener can be set before or after
 * startListen.
 */
package com.dalnorix.aaa.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnorix.aaa.app.receiver.HomeListenReceiver;

/**
 * Home键监听
 */
public class HomeListen {
    private Context context;
    private static final String TAG = "HomeListen";
    private HomeListenReceiver mHomeListenReceiver;

    public HomeListen(Context context) {
        this.context = context;
        this.mHomeListenReceiver = new HomeListenReceiver();
    }

    /**
     * start home key listen
     */
    public void startListen() {
        IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeListenReceiver, mFilter);
    }

    /**
     * stop home key listen
     */
    public void stopListen() {
        // Android throws IllegalArgumentException here if startListen was never called or
        // stopListen already ran.
        context.unregisterReceiver(mHomeListenReceiver);
    }

    public void setOnHomeBtnPressListener(HomeListenReceiver.OnHomeBtnPressListener onHomeBtnPressListener) {
        mHomeListenReceiver.setOnHomeBtnPressListener(onHomeBtnPressListener);
    }
}
