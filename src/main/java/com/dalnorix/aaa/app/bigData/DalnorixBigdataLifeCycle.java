/*
 * Tracks the app's activities through one ActivityLifecycleCallbacks instance registered on the
 * Application and turns them into the app-level events of AbsLifecycle. It fires onAppStart when
 * the first activity is created, onForeground and onBackground as the started count crosses zero,
 * and onAppExit when the last activity is destroyed for good. The callbacks share listActivity,
 * openPageSize and recreatingLastActivity, which only those callbacks and register change.
 * getInstance must run before appStart, because appStart goes through the static instance.
 */
package com.dalnorix.aaa.app.bigData;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dalnorix.data.acquisition.manager2.lifecycle.AbsLifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class DalnorixBigdataLifeCycle extends AbsLifecycle {

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DalnorixBigdataLifeCycle activityManager = null;

    private DalnorixBigdataLifeCycle() {
    }

    public void appStart() {
        activityManager.onAppStart();
    }

    /**
     * Count of started minus stopped activities; 0 means none is visible, so the step from 0 to 1
     * reports foreground and the step from 1 to 0 reports background.
     */
    private int openPageSize = 0;

    /**
     * Weak references so that holding an activity here never keeps it alive past its own
     * destruction; cleared entries are pruned in onActivityDestroyed.
     */
    private ArrayList<WeakReference<Activity>> listActivity = new ArrayList<>();
    /**
     * Set when the last activity is destroyed only to be recreated for a configuration change.
     */
    private boolean recreatingLastActivity = false;
    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // An empty list with no pending recreation means a fresh launch; after the only
            // activity is recreated for a configuration change, the flag suppresses a second
            // onAppStart.
            if (listActivity.size() <= 0 && !recreatingLastActivity) {
                onAppStart();
            }
            // The flag covers one recreation only, so it is cleared whether or not it was used.
            recreatingLastActivity = false;
            listActivity.add(new WeakReference<>(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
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
            if (openPageSize <= 0) {
                onBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Iterator<WeakReference<Activity>> iterator = listActivity.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> next = iterator.next();
                // Also drops references the garbage collector has already cleared, so a size of 0
                // below means no live activity is tracked.
                if (next.get() == null || next.get() == activity) {
                    iterator.remove();
                }
            }
            if (listActivity.size() <= 0) {
                // A configuration change destroys and recreates the activity, so the app is not
                // exiting; the flag carries this to the next onActivityCreated.
                if (activity.isChangingConfigurations()) {
                    recreatingLastActivity = true;
                } else {
                    onAppExit();
                }
            }
        }
    };

    public static DalnorixBigdataLifeCycle getInstance() {
        if (activityManager == null) {
            synchronized (DalnorixBigdataLifeCycle.class) {
                if (activityManager == null) {
                    activityManager = new DalnorixBigdataLifeCycle();
                }
            }
        }
        return activityManager;
    }

    /**
     * 注册监听, 尽量在App或者Activity等有生命周期的地方使用并与之保存一致的生命周期
     *
     * @param context App或者Activity等有生命周期的上下文
     */
    @Override
    public void register(Context context) {
        if (context != null) {
            if (context instanceof Application) {
                Application application = (Application) context;
                registerActivityLifecycleCallbacks(application);
            } else if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // Counting the registering activity keeps the list non-empty, so a later creation
                // does not fire onAppStart, and this activity's destruction can still lead to
                // onAppExit.
                listActivity.add(new WeakReference<>(activity));
                Application application = (Application) context.getApplicationContext();
                registerActivityLifecycleCallbacks(application);
            } else {
                Application application = (Application) context.getApplicationContext();
                registerActivityLifecycleCallbacks(application);
            }
        }
    }

    /**
     * 取消注册监听
     *
     * @param context App或者Activity等有生命周期的上下文
     */
    @Override
    public void unregister(Context context) {
        if (context != null) {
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
    }

    private void registerActivityLifecycleCallbacks(Application application) {
        // Removing first makes repeated register calls idempotent; otherwise the Application would
        // deliver each event once per registration.
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    private void unregisterActivityLifecycleCallbacks(Application application) {
        application.unregisterActivityLifecycleCallbacks(callbacks);
    }
}
