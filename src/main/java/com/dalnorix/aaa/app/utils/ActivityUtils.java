/*
 * Holds a static set of activities that callers register and unregister, so finishAllActivity can
 * call finish on every one still registered; getActivitySet returns that same live set, not a
 * copy.
 */
package com.dalnorix.aaa.app.utils;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * This class is to finish all activity.
 */

public class ActivityUtils {

    private static Set<Activity> activitySet = new HashSet<Activity>();

    public static void addActivity(Activity activity) {
        activitySet.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activitySet.remove(activity);
    }

    public static Set<Activity> getActivitySet() {
        return activitySet;
    }

    public static void finishAllActivity() {
        for (Activity activity : activitySet) {
            activity.finish();
        }
    }
}
