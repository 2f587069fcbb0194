/*
 * Holds the init values for the reporting SDK on top of DefaultInitData: the constructor sets the
 * app version and sp id, setters fill in the rest, and the overridden getters return what was
 * stored, which is an empty string for any field never set.
 */
package com.dalnorix.data.acquisition.compat;

import com.dalnorix.data.acquisition.bean.type.ClientType;
import com.dalnorix.data.acquisition.beanExternal.DefaultInitData;

public class CompatInitData extends DefaultInitData {

    /**
     * Every field starts as an empty string, so a getter called before its setter returns ""
     * rather than null; a setter given null does make its getter return null.
     */
    private String userId = "", apkVersion = "", spId = "", regionCode = "",
            latitude = "", longitude = "", platformId = "";

    public CompatInitData(String apkVersion, String spId) {
        super();
        this.apkVersion = apkVersion;
        this.spId = spId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getApkVersion() {
        return apkVersion;
    }

    @Override
    public String getSpId() {
        return spId;
    }

    @Override
    public String getRegionCode() {
        return regionCode;
    }

    @Override
    public String getLatitude() {
        return latitude;
    }

    @Override
    public String getLongitude() {
        return longitude;
    }

    @Override
    public String getPlatformId() {
        return platformId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    /**
     * deviceId, macId, clientType and systemVersion are declared in the parent class, so these
     * four setters change inherited state that no getter here overrides.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public void setClientType(ClientType clientType) {
        // Converts between the two ClientType enums by constant name; a name missing from the
        // beanExternal enum makes valueOf throw IllegalArgumentException.
        this.clientType = com.dalnorix.data.acquisition.beanExternal.type.ClientType.valueOf(clientType.name());
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }
}
