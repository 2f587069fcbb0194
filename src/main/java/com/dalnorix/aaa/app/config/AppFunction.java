/*
 * Holds the global feature switches as public static booleans. The declared values are defaults.
 * AppConfigManager overwrites any switch named in the XML options by reflection at startup, so a
 * field's name is its config key and renaming one breaks that link.
 */
package com.dalnorix.aaa.app.config;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@SuppressWarnings({"unused"})
public class AppFunction {
    // region 功能模块开关

    public static boolean FUNCTION_ENABLE_TRANSFORM_URL = true;
    public static boolean FUNCTION_ENABLE_URL_ENCRYPT = true;
    public static boolean FUNCTION_ENABLE_OTTTV_PROXY = false;
    public static boolean FUNCTION_ENABLE_DRM = false;
    public static boolean FUNCTION_ENABLE_WECHAT_CONTROL = false;
    public static boolean FUNCTION_FINISH_ALL_ACTIVITY_ON_HOME_KEY_PRESSED = false;
    public static boolean FUNCTION_KILLPROCESS = false;
    public static boolean FUNCTION_USER_LOGIN = true;
    public static boolean FUNCTION_DEVICE_AUTH_WITH_SMARTCARD_TO_USER = false;
    public static boolean FUNCTION_DEVICE_AUTH_WITH_USER = false;
    public static boolean FUNCTION_ENABLE_BIGDATA_REPORT = false;
    public static boolean FUNCTION_ENABLE_BOOT_INIT = false;
    public static boolean FUNCTION_ENABLE_BOOT_INIT_USER_INFO = false;
    public static boolean FUNCTION_SEC_AUTH = false;
    /**
     * 广播验证产品ID
     */
    public static boolean FUNCTION_BROADCAST_VERIFY_PRODUCT_ID = true;
    /**
     * 读取机顶盒智能卡
     */
    public static boolean FUNCTION_READ_SMART_CARD = true;
    // endregion

    public static void dumpData() {
        // Reflection lists every static field, and here those are all the switches, so a new
        // switch is printed without editing this method.
        Field[] allFields = AppFunction.class.getDeclaredFields();
        Log.i("AppFuncCfg", "--------------------- dumpData begin ---------------------");
        for (Field field : allFields) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                // A failed read is skipped so one bad field does not stop the dump.
                try {
                    Log.i("AppFuncCfg", String.format("\t AppFuncCfg.%s = %s", field.getName(), field.get(null).toString()));
                } catch (Exception e) {
                    // exception, ignore
                }
            }
        }
        Log.i("AppFuncCfg", "--------------------- dumpData end ---------------------");
    }
}
