/*
 * Declares the user, app, device, system, network, location and platform values, plus an extension
 * map, that the SDK reads through this interface.
 */
package com.dalnorix.data.acquisition.beanExternal;

import com.dalnorix.data.acquisition.beanExternal.type.ClientType;

import java.util.Map;

/**
 * SDK初始化所需的数据，各字段在上报时读取
 */
public interface IInitData {
    String getUserId();

    String getApkVersion();

    String getSpId();

    String getDeviceId();

    String getMacId();

    ClientType getClientType();

    String getSystemVersion();

    String getSystemName();

    String getNetWorkType();

    String getRegionCode();

    String getLatitude();

    String getLongitude();

    String getPlatformId();

    Map<String, Object> getExtInfo();
}
