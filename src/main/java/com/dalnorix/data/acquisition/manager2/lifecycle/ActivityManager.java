/*
 * Tracks the app's activities through Application lifecycle callbacks and turns them into the
 * start, foreground, background and exit notices inherited from AbsLifecycle. A list of weak
 * activity references decides start and exit, while a started-minus-stopped counter decides
 * foreground and background. register installs the single callbacks object on the Application
 * reached from any Context, and unregister removes it. A flag carries the recreation of the last
 * activity after a configuration change across its destroy and create, so that neither an exit nor
 * a second start is sent.
 */
package com.dalnorix.data.acquisition.manager2.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 1.注册.
 * 2.管理Activity.
 * 3.回调.
 */
public class ActivityManager extends AbsLifecycle {

    private volatile static ActivityManager activityManager;
    /**
     * Count of started minus stopped activities. Starting A and then B gives 1 and then 2;
     * stopping both brings it back to 0 and sends background.
     */
    private int openPageSize = 0;
    /**
     * Holds weak references so a tracked activity can still be garbage collected; cleared entries
     * are pruned on each destroy.
     */
    private ArrayList<WeakReference<Activity>> listActivity = new ArrayList<>();
    /**
     * Set when the last activity is destroyed only to be recreated for a configuration change.
     */
    private boolean recreatingLastActivity = false;
    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        if (null == activityManager) {
            synchronized (ActivityManager.class) {
                if (activityManager == null) {
                    activityManager = new ActivityManager();
                }
            }
        }
        return activityManager;
    }


    /**
     * A null context is ignored. An Activity context is also added to the list, so the next
     * onActivityCreated finds the list non-empty and sends no start notice.
     */
    public void register(Context context) {
        if (null == context) {
            return;
        }
        if (context instanceof Application) {
            Application application = (Application) context;
            registerActivityLifecycleCallbacks(application);
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            listActivity.add(new WeakReference<>(activity));
            Application application = (Application) context.getApplicationContext();
            registerActivityLifecycleCallbacks(application);
        } else {
            Application application = (Application) context.getApplicationContext();
            registerActivityLifecycleCallbacks(application);
        }
    }


    public void unregister(Context context) {
        if (null == context) {
            return;
        }
        if (context instanceof Application) {
            Application application = (Application) context;
            unregisterActivityLifecycleCallbacks(application);
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Application application = (Application) activity.getApplicationContext();
            unregisterActivityLifecycleCallbacks(application);
        } else {
            Application application = (Application) context.getApplicationContext();
            unregisterActivityLifecycleCallbacks(application);
        }
    }


    private void registerActivityLifecycleCallbacks(Application  application) {
        // Removing first stops repeated register calls from leaving the same callbacks registered
        // twice, which would double every event.
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.registerActivityLifecycleCallbacks(callbacks);
    }


    private void  unregisterActivityLifecycleCallbacks(Application  application) {
        application.unregisterActivityLifecycleCallbacks(callbacks);
    }


    //回调
    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Start fires only for the app's first activity and not for one recreated after a
            // configuration change; the flag is used up right after.
            if (listActivity.size() <= 0 && !recreatingLastActivity) {
                onAppStart();
            }
            recreatingLastActivity = false;
            listActivity.add(new WeakReference<>(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The first visible activity after none, including the very first launch, sends
            // foreground.
            if (openPageSize <= 0) {
                onForeground();
            }
            openPageSize++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            openPageSize--;
            // Backgrounds only when the last started activity stops; with two started, the first
            // stop takes the count to 1 and sends nothing.
            if (openPageSize <= 0) {
                onBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Drops the destroyed activity and any collected ones. A list left empty then signals
            // app exit, unless the activity is being recreated for a configuration change.
            Iterator<WeakReference<Activity>> iterator = listActivity.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> next = iterator.next();
                if (next.get() == null || next.get() == activity) {
                    iterator.remove();
                }
            }
            if (listActivity.size() <= 0) {
                // A recreating activity sets the flag instead of sending exit, so the
                // onActivityCreated that follows sees an empty list and still sends no start.
                if (activity.isChangingConfigurations()) {
                    recreatingLastActivity = true;
                } else {
                    onAppExit();
                }
            }
        }
    };


}
