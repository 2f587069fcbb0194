/*
 * Owns one HandlerThread, started when the singleton is built. executor posts runnables to its
 * Handler, so submitted work runs one at a time, in submission order, on that thread.
 */
package com.dalnorix.data.acquisition.manager2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadManager {

    private HandlerThread handlerThread;
    private Handler handler;
    private static volatile ThreadManager mInstance;

    private ThreadManager() {
        handlerThread = new HandlerThread("dalnorix_bigdata");
        handlerThread.start();
        // The thread is started before its looper is requested, since the Handler needs a running
        // looper.
        handler = new Handler(handlerThread.getLooper());
    }

    public static ThreadManager getInstance() {
        if (mInstance == null) {
            synchronized (ThreadManager.class) {
                if (mInstance == null) {
                    mInstance = new ThreadManager();
                }
            }
        }

        return mInstance;
    }

    public void executor(Runnable runnable) {
        handler.post(runnable);
    }

    public Looper getLooper() {
        return handlerThread.getLooper();
    }
}
