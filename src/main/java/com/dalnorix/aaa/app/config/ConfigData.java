/*
 * Plain holder for the values XmlConfig reads from XML, which AppVersion and AppConfigManager
 * consume; anything not read stays null.
 */
package com.dalnorix.aaa.app.config;

import java.util.Map;

class ConfigData {
    String mgtvChannelName;
    String releaseType;
    String majorVersion;
    String minorVersion;
    String patchVersion;

    String factoryId;
    String factoryName;
    String factoryInnerName;
    String policy;
    String cooprationCode;
    String deviceCodeMajor;
    String deviceCodeMinor;
    String N1AUrl;
    Map<String, Boolean> functions;

    String deviceType;
    String projectName;

}
