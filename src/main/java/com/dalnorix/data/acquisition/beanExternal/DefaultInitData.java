/*
 * Base IInitData implementation that supplies the device id, MAC address, client type, system
 * version and network type lazily. Each getter asks Tools on first use and caches the answer in a
 * protected field, which subclasses may preset. An empty answer does not count as cached, so the
 * lookup is retried on the next call. The system name is fixed and extra info is null. The class
 * is abstract, so it is used through a subclass.
 */
package com.dalnorix.data.acquisition.beanExternal;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Tools;

import java.util.Map;

public abstract class DefaultInitData implements IInitData {
    protected String deviceId;//设备ID
    protected String macId;//mac地址
    protected ClientType clientType;//客户端类型
    protected String systemVersion;//系统版本
    protected String netWorkType;//网络类型

    public DefaultInitData() {
        deviceId = "";
        macId = "";
        // Left null so that getClientType looks the type up on first use.
        clientType = null;
        systemVersion = "";
        netWorkType = "";
    }

    @Override
    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Tools.getUniqueId(ContextUtil.getContext());
        }
        return deviceId;
    }

    @Override
    public String getMacId() {
        if (TextUtils.isEmpty(macId)) {
            macId = Tools.getMacAddress();
        }
        return macId;
    }

    @Override
    public ClientType getClientType() {
        if (clientType == null) {
            // Converts the client type reported by Tools into this package's ClientType by
            // constant name. valueOf throws IllegalArgumentException if ClientType has no constant
            // of that name.
            clientType = ClientType.valueOf(Tools.getClientType(ContextUtil.getContext()).name());
        }
        return clientType;
    }

    @Override
    public String getSystemVersion() {
        if (TextUtils.isEmpty(systemVersion)) {
            systemVersion = Tools.getSystemVersion();
        }
        return systemVersion;
    }

    @Override
    public String getNetWorkType() {
        if (TextUtils.isEmpty(netWorkType)) {
            netWorkType = Tools.getNetworkType(ContextUtil.getContext());
        }
        return netWorkType;
    }

    @Override
    public String getSystemName() {
        return "Android";
    }

    @Override
    public Map<String, Object> getExtInfo() {
        return null;
    }
}
