/*
 * Names the three jump types and finds the type of a destination class from what it extends.
 */
package com.dalnorix.xulapp.router.model;

import android.app.Activity;
import android.app.Service;

/**
 * 跳转类型
 */
public class JumpType {
    public static final String ACTIVITY = "Activity";
    public static final String SERVICE = "Service";
    public static final String UNKNOWN = "Unknown";

    /**
     * The jump type of a destination class, or "Unknown" when it is neither an activity nor a
     * service.
     */
    public static String parse(Class<?> cls) {
        // A null class fails both checks and gives UNKNOWN; JumpService compares these strings
        // without regard to case.
        if (cls != null && Activity.class.isAssignableFrom(cls)) {
            return ACTIVITY;
        }
        if (cls != null && Service.class.isAssignableFrom(cls)) {
            return SERVICE;
        }
        return UNKNOWN;
    }
}
