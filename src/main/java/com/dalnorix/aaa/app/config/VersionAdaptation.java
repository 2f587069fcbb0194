/*
 * Answers which regional build variant is running by testing whether the lowercase factory name
 * from AppConfigManager contains the lowercase name of an Adaptation constant. match tests one
 * constant, matchOr tests for any of several, and matchAnd requires all of them. getAdaptation
 * picks the first constant that appears in the name. The checks return false, and getAdaptation
 * returns null, when the name is empty or the lookup throws.
 */
package com.dalnorix.aaa.app.config;

import android.text.TextUtils;

import com.dalnorix.aaa.app.App;

/**
 * 用于适配版本差异的工具类，如果添加需要适配的版本，请在这里添加，统一管理
 */
public class VersionAdaptation {
    /**
     * Order matters to getAdaptation: a factory name containing "hbgd_iptv" also contains "hbgd",
     * so HBGD is returned first.
     */
    public static enum Adaptation {
        HBGD,
        HBGD_IPTV,
        NMGGD,
        JSGD
    }

    public static boolean matchOr(Adaptation... adaptations) {
        if (adaptations == null || adaptations.length == 0)
            return false;
        try {
            AppConfigManager instance = AppConfigManager.instance();
            String factoryName = instance.config(App.getAppContext()).getFactoryName();
            if (TextUtils.isEmpty(factoryName))
                return false;
            for (Adaptation adaptation : adaptations)
                if (factoryName.indexOf(adaptation.name().toLowerCase()) >= 0)
                    return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean matchAnd(Adaptation... adaptations) {
        // No arguments gives false, not the vacuous true an all-match would give.
        if (adaptations == null || adaptations.length == 0)
            return false;
        try {
            AppConfigManager instance = AppConfigManager.instance();
            String factoryName = instance.config(App.getAppContext()).getFactoryName();
            if (TextUtils.isEmpty(factoryName))
                return false;
            for (Adaptation adaptation : adaptations)
                if (factoryName.indexOf(adaptation.name().toLowerCase()) < 0)
                    return false;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean match(Adaptation adaptation) {
        if (adaptation == null)
            return false;
        try {
            AppConfigManager instance = AppConfigManager.instance();
            String factoryName = instance.config(App.getAppContext()).getFactoryName();
            if (TextUtils.isEmpty(factoryName))
                return false;
            return factoryName.indexOf(adaptation.name().toLowerCase()) >= 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static Adaptation getAdaptation() {
        String factoryName = "";
        try {
            factoryName = AppConfigManager.instance().config(App.getAppContext()).getFactoryName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(factoryName==null||factoryName.equals(""))
            return null;
        for (Adaptation adaptation : Adaptation.values())
            if (factoryName.indexOf(adaptation.name().toLowerCase()) >= 0)
                return adaptation;
        return null;
    }

    public static String getVersionSign() {
        Adaptation adaptation = getAdaptation();
        if (adaptation == null)
            return "";
        // Example: a factory name containing "jsgd" gives ".jsgd", and no match gives an empty
        // string.
        return "." + adaptation.name().toLowerCase();
    }
}
