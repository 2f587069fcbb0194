/*
 * Lazily created singleton that stores settings as strings in the private SharedPreferences file
 * "parameter_config", opened with ContextUtil's context. getString, getBoolean, getLong and
 * getInteger all read through getValue and parse the stored text; getLong and getInteger fall back
 * to the caller's default when parsing fails. setValue and remove write with apply, and a null
 * value removes the key instead of storing it.
 */
package com.dalnorix.data.acquisition.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalnorix.data.acquisition.utils.ContextUtil;

import java.util.Set;

public final class PreferencesHelper implements IPersistent {
    private static final String CONFIG_NAME = "parameter_config";

    private static PreferencesHelper helper = null;
    private SharedPreferences preferences = null;

    private PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        // onCreate runs only when the file holds no keys, as on a first run or after every key has
        // been removed.
        if (preferences.getAll().isEmpty()) {
            onCreate();
        }
    }

    /**
     * synchronized so that concurrent first callers share one instance; the first call takes its
     * context from ContextUtil.
     */
    public static synchronized PreferencesHelper getInstance() {
        if (null == helper) {
            helper = new PreferencesHelper(ContextUtil.getContext());
        }
        return helper;
    }

    /**
     * 新建记录信息
     * 如果需要初始化值，需要在方法内部进行
     * 若已有记录，则不会执行该操作
     */
    private void onCreate() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.apply();
    }

    /**
     * 获取当前记录的相关参数
     */
    public String getValue(String key) {
        // An empty key and a missing entry both yield "", never null.
        return TextUtils.isEmpty(key) ? "" : preferences.getString(key, "");
    }

    public String getString(String key) {
        return String.valueOf(getValue(key));
    }

    public boolean getBoolean(String key) {
        // Only the stored text "true", in any letter case, gives true; "" and any other text give
        // false.
        return Boolean.valueOf(getString(key));
    }

    public long getLong(String key, long def) {
        try {
            // A missing key reads as "", which throws NumberFormatException, so def is returned;
            // for example, stored "42" returns 42, while stored "abc" returns def.
            def = Long.valueOf(getString(key));
        } catch (NumberFormatException e) {

        }
        return def;
    }

    public int getInteger(String key, int def) {
        try {
            def = Integer.valueOf(getString(key));
        } catch (NumberFormatException e) {

        }
        return def;
    }

    /**
     * 修改相关参数信息
     *
     * @return 结果返回
     */
    public boolean setValue(String key, Object value) {
        // false is returned both for an empty key and for a null value, even though a null value
        // does remove the key.
        boolean result = false;
        // 判断当前写入参数是否为空，以便确定是否需要删除相关信息
        if (!TextUtils.isEmpty(key)) {
            if (null == value) {
                remove(key);
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                if (value instanceof Set) {
                    editor.putStringSet(key, (Set<String>) value);
                } else {
                    editor.putString(key, String.valueOf(value));
                }
                editor.putString(key, String.valueOf(value));
                // apply writes to disk in the background, so true means the edit was queued, not
                // that it was persisted.
                editor.apply();
                result = true;
            }
        }
        return result;
    }

    /**
     * 删除一项记录
     */
    public boolean remove(String key) {
        // An empty key gives false; any other key gives true whether or not it existed.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
        return true;
    }
}
