/*
 * Turns activity lifecycle events into app-level transitions and reports each one to NoticeManager
 * as an integer code. A single callbacks object keeps two pieces of state. A list of weak
 * references marks app start (code 0, when an activity is created while the list is empty) and app
 * exit (code 1, when a destroy leaves the list empty). A counter of started-but-not-stopped
 * activities marks foreground (code 17) and background (code 16). Callers get the shared instance
 * and pass any Context to registerActivityLifecycleCallbacks before any of this is tracked.
 */
package com.dalnorix.data.acquisition.manager2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ActivityManager {

    private static volatile ActivityManager activityManager;
    /**
     * Counts activities that are started but not yet stopped. The step from 0 to 1 sends the
     * foreground code and the step back to 0 sends the background code. Example: A starts (0→1,
     * notice), B starts (1→2), A stops (2→1), B stops (1→0, notice).
     */
    private int openPageSize = 0;
    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // The check runs before the add, so only a creation that finds the list empty counts
            // as an app start.
            if (listActivity.size() <= 0) {
                onAppStart();
            }
            listActivity.add(new WeakReference<Activity>(activity));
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
            // The counter is decremented before the check, so the check sees the count after this
            // stop.
            openPageSize--;
            if (openPageSize <= 0) {
                onBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removes the destroyed activity and any entry whose referent has already been
            // collected, so stale references cannot keep the list from reaching empty.
            Iterator<WeakReference<Activity>> it = listActivity.iterator();
            while (it.hasNext()) {
                WeakReference<Activity> weakReference = it.next();
                if (weakReference.get() == null || weakReference.get() == activity) {
                    it.remove();
                }
            }
            if (listActivity.size() <= 0) {
                onAppExit();
            }
        }
    };
    /**
     * Holds weak references, so this list does not keep destroyed activities reachable.
     */
    private ArrayList<WeakReference<Activity>> listActivity = new ArrayList<>();

    private ActivityManager() {

    }

    //单例模式，双重锁
    public static ActivityManager getInstance() {
        // Double-checked locking on a volatile field, so at most one instance is built even when
        // called from several threads.
        if (activityManager == null) {
            synchronized (ActivityManager.class) {
                if (activityManager == null) {
                    activityManager = new ActivityManager();
                }
            }
        }
        return activityManager;
    }

    //支持Application、Activity及其他Context
    public void registerActivityLifecycleCallbacks(Context context) {
        // A null context is ignored, and nothing is registered.
        if (context == null) {
            return;
        }

        if (context instanceof Application) {
            Application app = (Application) context;
            registerActivityLifecycleCallbacks(app);
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An activity passed in directly is recorded here without sending the start code, so
            // that destroying it later can still empty the list and send the exit code.
            listActivity.add(new WeakReference<>(activity));

            // The cast requires getApplicationContext to return an Application; any other type
            // throws ClassCastException.
            Application app = (Application) context.getApplicationContext();
            registerActivityLifecycleCallbacks(app);
            return;
        }

        Application app = (Application) context.getApplicationContext();
        registerActivityLifecycleCallbacks(app);
    }

    private void registerActivityLifecycleCallbacks(Application application) {
        // Unregistering first means repeated calls never register the same callbacks twice, which
        // would double-count every start and stop.
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    private void onForeground() {
        NoticeManager.getInstance().sendMessage(17);
    }

    private void onBackground() {
        NoticeManager.getInstance().sendMessage(16);
    }

    private void onAppStart() {
        NoticeManager.getInstance().sendMessage(0);
    }

    private void onAppExit() {
        NoticeManager.getInstance().sendMessage(1);
    }
}
