/*
 * Keeps version and factory identity as static state and builds the app's version string from it.
 * init copies this state from ConfigData when AppConfigManager starts. Most fields also have
 * setters that overwrite the copied values for the rest of the process, and a later init would
 * copy over them again. The two region checks ask AppConfigManager for the factory inner name.
 */
package com.dalnorix.aaa.app.config;

import android.text.TextUtils;

public class AppVersion {
    public static final String DEFAULT_AREA_CODE = "156520100";
    private static final String TAG = AppVersion.class.getSimpleName();

    /**
     * Parts are kept as strings and joined with dots, so a missing part prints as "null".
     */
    public static class AppVersionNumber {
        String majorVersion;
        String minorVersion;
        String patchVersion;

        @Override
        public String toString() {
            return majorVersion + "." + minorVersion + "." + patchVersion;
        }
    }

    public enum ReleaseType {
        Release,
        Beta,
        Demo,
        Debug,
        Debug_Test,
        Debug_Release,
        Pre_Release,
        NC_Release,
        NC_Beta,
        NC_Debug,
    }

    private static String policy;
    private static String factoryCode;
    private static String factoryName;
    private static String cooprationCode;
    private static String deviceCodeMajor;
    private static String deviceCodeMinor;
    /**
     * Starts empty and is not set by init; only setAreaCode changes it.
     */
    private static String areaCode = "";
    private static String N1AUrl;
    /**
     * Final object whose three parts init overwrites in place.
     */
    private static final AppVersionNumber versionNumber = new AppVersionNumber();
    private static ReleaseType releaseType;
    private static String mgtvChannelName;

    private static String deviceType;
    private static String projectName;

    /**
     * Package-private and called from AppConfigManager. releaseType must match an enum constant
     * name exactly, case included, because valueOf throws IllegalArgumentException for any other
     * text and NullPointerException for null.
     */
    static void init(ConfigData configData) {
        policy = configData.policy;
        deviceType = configData.deviceType;
        projectName = configData.projectName;
        mgtvChannelName = configData.mgtvChannelName;
        versionNumber.majorVersion = configData.majorVersion;
        versionNumber.minorVersion = configData.minorVersion;
        versionNumber.patchVersion = configData.patchVersion;
        releaseType = ReleaseType.valueOf(configData.releaseType);
        factoryCode = configData.factoryId;
        factoryName = configData.factoryName;
        cooprationCode = configData.cooprationCode;
        deviceCodeMajor = configData.deviceCodeMajor;
        deviceCodeMinor = configData.deviceCodeMinor;
        N1AUrl = configData.N1AUrl;
    }

    public static String getVersion() {
        // Example: version 3.2.1, no deviceType or projectName, cooprationCode C, factoryName F,
        // deviceCodeMajor M and type Beta give "3.2.1.STB.AAA.C.FM.Beta".
        return getVersionNumber() + getVersionDevice() + "." + getVersionType();
    }

    public static String getVersionNumber() {
        return versionNumber.toString();
    }

    /**
     * factoryName and deviceCodeMajor are joined with no separator, and the enum prints its
     * constant name.
     */
    public static String getVersionType() {
        // getVersionDevice()中已经带了点
        return cooprationCode + "." + factoryName + deviceCodeMajor + "." + releaseType;
    }

    public static String getVersionDevice() {
        // Empty or null parts fall back to fixed names, so the result always has two dot-prefixed
        // segments.
        String ret = TextUtils.isEmpty(deviceType) ? ".STB" : "." + deviceType;
        ret += TextUtils.isEmpty(projectName) ? ".AAA" : "." + projectName;
        return ret;
    }

    public static String getFactoryCode() {
        return factoryCode;
    }

    public static void setFactoryCode(String factoryCode) {
        AppVersion.factoryCode = factoryCode;
    }

    public static String getFactoryName() {
        return factoryName;
    }

    public static void setFactoryName(String factoryName) {
        AppVersion.factoryName = factoryName;
    }

    public static String getPolicy() {
        return policy;
    }

    public static void setPolicy(String policy) {
        AppVersion.policy = policy;
    }

    public static String getCooprationCode() {
        return cooprationCode;
    }

    public static void setCooprationCode(String cooprationCode) {
        AppVersion.cooprationCode = cooprationCode;
    }

    public static String getDeviceCodeMajor() {
        return deviceCodeMajor;
    }

    public static void setDeviceCodeMajor(String deviceCodeMajor) {
        AppVersion.deviceCodeMajor = deviceCodeMajor;
    }

    public static String getDeviceCodeMinor() {
        return deviceCodeMinor;
    }

    public static void setDeviceCodeMinor(String deviceCodeMinor) {
        AppVersion.deviceCodeMinor = deviceCodeMinor;
    }

    public static String getAreaCode() {
        return areaCode;
    }

    public static void setAreaCode(String areaCode) {
        AppVersion.areaCode = areaCode;
    }

    public static String getN1AUrl() {
        return N1AUrl;
    }

    public static String getHostUrl() {
        // Keeps the text before the first "/STBindex", so "a/b/STBindex?x" gives "a/b". Null,
        // empty or lacking "/STBindex" gives null.
        int end = N1AUrl != null ? N1AUrl.indexOf("/STBindex") : -1;
        return end >= 0 ? N1AUrl.substring(0, end) : null;
    }

    public static void setN1AUrl(String n1AUrl) {
        N1AUrl = n1AUrl;
    }

    public static ReleaseType getReleaseType() {
        return releaseType;
    }

    public static void setReleaseType(ReleaseType releaseType) {
        AppVersion.releaseType = releaseType;
    }

    public static String dumpData() {
        StringBuilder msg = new StringBuilder();
        msg.append("versionNumber: ").append(versionNumber.toString()).append("\n");
        // Calls name() on releaseType, so init or setReleaseType must have set it before a dump.
        msg.append("releaseType : ").append(releaseType.name()).append("\n");
        msg.append("mgtvChannelName : ").append(mgtvChannelName).append("\n");
        msg.append("factoryCode : ").append(factoryCode).append("\n");
        msg.append("factoryName : ").append(factoryName).append("\n");
        msg.append("policy : ").append(policy).append("\n");
        msg.append("cooprationCode : ").append(cooprationCode).append("\n");
        msg.append("deviceCodeMajor : ").append(deviceCodeMajor).append("\n");
        msg.append("deviceCodeMinor : ").append(deviceCodeMinor).append("\n");
        return msg.toString();
    }

    public static boolean isHeBei() {
        // The inner name is lowercased again here because it can come back as uppercase "NMGGD";
        // an inner name such as "HBGD01" counts as Hebei.
        return AppConfigManager.instance().getFactoryInnerName().toLowerCase().contains("hbgd");
    }

    public static boolean isNeiMengGu() {
        // Also true whenever VersionAdaptation matches NMGGD, since the inner name is then
        // replaced by "NMGGD", which lowercases to "nmggd".
        return AppConfigManager.instance().getFactoryInnerName().toLowerCase().contains("nmggd");
    }
}
