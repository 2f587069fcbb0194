/*
 * Calls get and set of android.os.SystemProperties through reflection, looking the method up on
 * every call.
 */
package com.dalnorix.aaa.app.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads and writes Android system properties through the hidden android.os.SystemProperties.
 * Writing needs a system uid on a device; a refused write throws.
 */
public class SystemPropProxy {
    public static void set(Context ctx, String key, String value) throws Exception {
        Method set = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
        // The method is static, so the target is null. Errors from the lookup or from the call
        // reach the caller.
        set.invoke(null, key, value);
    }

    /**
     * def when the property is unset, empty or cannot be read.
     */
    public static String get(Context ctx, String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, def);
            // An empty value counts as unset and gives def.
            return value == null || value.isEmpty() ? def : value;
        } catch (Exception e) {
            return def;
        }
    }
}
