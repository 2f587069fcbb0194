/*
 * Builds one process-wide configuration object when the class loads and copies its values into the
 * static state of other classes. The private constructor has XmlConfig fill its shared ConfigData
 * first. AppVersion then copies the version and factory fields, and initAppFunc overwrites the
 * AppFunction switches. Both later steps read that data, so the order must hold. The getters
 * derive lowercase factory names that VersionAdaptation matches against.
 */
package com.dalnorix.aaa.app.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AppConfigManager {
    private final static String TAG = AppConfigManager.class.getSimpleName();

    /**
     * Created eagerly, so the XML is read the first time this class is touched.
     */
    static private AppConfigManager mInstance = new AppConfigManager();
    private XmlConfig mConfig;

    private AppConfigManager() {
        if (mConfig == null) {
            mConfig = new XmlConfig();
            mConfig.initData();
            initAppVersion();
            initAppFunc();
        }
    }

    static public AppConfigManager instance() {
        return mInstance;
    }

    /**
     * The context is not read; since the constructor already sets mConfig, this normally just
     * returns the instance so callers can chain a getter.
     */
    public AppConfigManager config(Context ctx) {
        if (mConfig == null) {
            mConfig = new XmlConfig();
            mConfig.initData();
            initAppVersion();
            initAppFunc();
        }
        return mInstance;
    }

    private void initAppVersion() {
        AppVersion.init(mConfig.configData);
    }

    /**
     * Sets each static AppFunction field whose name is a key in the parsed map; e.g. an option
     * FUNCTION_ENABLE_DRM=true turns that switch on, while absent names keep their declared
     * defaults.
     */
    private void initAppFunc() {
        Field[] allFields = AppFunction.class.getDeclaredFields();
        ConfigData configData = mConfig.configData;
        if(configData.functions == null || configData.functions.isEmpty())
            return;
        for (Field field : allFields) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                if (configData.functions.containsKey(field.getName())) {
                    try {
                        field.setBoolean(null, configData.functions.get(field.getName()));
                        Log.i(TAG, field.getName() + " = " + field.getBoolean(null));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String getFactoryInnerName() {
        String factoryInnerName = mConfig.configData.factoryInnerName;
        // This checks the factory name, not the inner name; on a match the uppercase "NMGGD" is
        // returned, so callers lowercase it again.
        if(VersionAdaptation.match(VersionAdaptation.Adaptation.NMGGD))
            return "NMGGD";

        if (TextUtils.isEmpty(factoryInnerName))
            return factoryInnerName;

        return factoryInnerName.toLowerCase();
    }

    public String getFactoryName(){
        String factory = mConfig.configData.factoryName;
        // Null or empty becomes "", and anything else is lowercased, which the lowercase substring
        // checks in VersionAdaptation rely on.
        if(TextUtils.isEmpty(factory))
            return "";

        return factory.toLowerCase();
    }
}
