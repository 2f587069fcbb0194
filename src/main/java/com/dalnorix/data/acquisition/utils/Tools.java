/*
 * Collects small helpers used across the SDK: random ids and strings, class-presence checks,
 * device facts (client type, OS version, network, memory, cache dir, version code), hex digests,
 * and reflection of an object's fields into a map. Device facts come from Android system services
 * or the JDK where not delegated. Most methods fall back to a default instead of throwing, such as
 * PHONE, version 1, "" or an empty map.
 */
package com.dalnorix.data.acquisition.utils;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * SDK工具方法。设备标识、MAC和网络状态取自应用的 DeviceInfo / NetTools，与应用其它上报保持一致。
 */
public class Tools {
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One shared SecureRandom serves every getRandom call; each character is drawn uniformly from
     * the 62 letters and digits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * n random letters and digits; "" for n <= 0.
     */
    public static String getRandom(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * True when the class can be loaded, i.e. the library is on the class path.
     */
    public static boolean isImport(String className) {
        try {
            // forName also runs static initialisers; catching Throwable turns linkage errors into
            // false as well.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getUniqueId(Context context) {
        // The context argument is ignored; the value comes only from DeviceInfo.
        return DeviceInfo.getDeviceId();
    }

    public static String getMacAddress() {
        return DeviceInfo.getMac();
    }

    /**
     * STB on a television UI mode, otherwise PHONE.
     */
    public static ClientType getClientType(Context context) {
        if (context != null) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // Any other mode, a missing service or a null context yields PHONE.
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return ClientType.STB;
            }
        }
        return ClientType.PHONE;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getNetworkType(Context context) {
        return NetTools.getNetState(context).getValue();
    }

    public static boolean isNetworkConnected(Context context) {
        return NetTools.isConnected();
    }

    /**
     * Available memory in bytes as the system reports it; the free heap of this process when the
     * system gives no figure.
     */
    public static long getAvailableMemory(Context context) {
        long availMem = 0;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);
                availMem = memoryInfo.availMem;
            }
        }
        if (availMem <= 0) {
            Runtime runtime = Runtime.getRuntime();
            // The fallback is the heap this process can still grow into: max minus used, where
            // used is total minus free. A 256 MB max, 100 MB total and 20 MB free give 176 MB.
            availMem = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        }
        return availMem;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any lookup failure reports version code 1.
            return 1;
        }
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            // String.valueOf turns null into the text "null", so md5(null) hashes those four
            // characters; any failure returns "".
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff keeps negative bytes positive, so each byte becomes two
                // lowercase hex digits: 32 characters for MD5 and 40 for SHA-1.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Instance fields of the object and its superclasses by name; an empty map for null.
     */
    public static Map<String, Object> obj2Map(Object obj) {
        Map<String, Object> map = new HashMap<>();
        // Walks from the runtime class up to, but not including, Object.
        for (Class<?> cls = obj == null ? null : obj.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                // Statics and synthetic fields are skipped. Subclasses come first, so a superclass
                // field shadowed by the same name is left out.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || map.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    map.put(field.getName(), field.get(obj));
                } catch (Exception e) {
                    // An unreadable field is logged and omitted, so the map may lack that key.
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    public static Map<String, Object> getReadyEventValueBean(IPageData pageData) {
        if (pageData == null || pageData.getPageParams() == null) {
            return new HashMap<>();
        }
        // A null event value also yields an empty map through obj2Map.
        return obj2Map(pageData.getPageParams().getEventValue());
    }
}
