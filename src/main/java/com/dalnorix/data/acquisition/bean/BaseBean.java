/*
 * Common fields carried by every acquisition event record. The protected constructor fills all of
 * them at once from the Dispatcher's share center, so each subclass instance holds a snapshot of
 * the user, device, network and version data at the moment it is built. Later changes in the share
 * center do not reach records that already exist. Of these fields, only user_id can be replaced
 * afterwards.
 */
package com.dalnorix.data.acquisition.bean;

import com.dalnorix.data.acquisition.dispather.Dispatcher;

/**
 * Base Bean (Internal)
 * <p>
 * 基础Bean类, 保存公用字段
 */
public class BaseBean {

    protected String system_name;
    protected String user_id;
    protected String device_id;
    protected String mac;
    protected String client_type;
    protected String network_type;
    protected String apk_version;
    protected String system_version;
    protected String sp_id;
    protected String region_code;
    protected String platform_id;


    /**
     * Runs before any subclass constructor body, so subclasses see these fields already filled.
     * The share center must be ready, with a client type set, before any record is made.
     */
    protected BaseBean() {
        system_name = "Android";
        user_id = Dispatcher.getInstance().getDataShareCenter().getUserId();
        device_id = Dispatcher.getInstance().getDataShareCenter().getDeviceId();
        mac = Dispatcher.getInstance().getDataShareCenter().getMacId();
        // Stored as the lower-cased text of the client type's toString, not as the enum itself.
        client_type = Dispatcher.getInstance().getDataShareCenter().getClientType().toString().toLowerCase();
        network_type = Dispatcher.getInstance().getDataShareCenter().getNetWorkType();
        apk_version = Dispatcher.getInstance().getDataShareCenter().getApkVersion();
        system_version = Dispatcher.getInstance().getDataShareCenter().getSystemVersion();
        sp_id = Dispatcher.getInstance().getDataShareCenter().getSpId();
        region_code = Dispatcher.getInstance().getDataShareCenter().getRegionCode();
        platform_id = Dispatcher.getInstance().getDataShareCenter().getPlatformId();
    }

    public String getUser_id() {
        return user_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getMac() {
        return mac;
    }

    public String getClient_type() {
        return client_type;
    }

    public String getNetwork_type() {
        return network_type;
    }

    public String getApk_version() {
        return apk_version;
    }

    public String getSystem_name() {
        return system_name;
    }

    public String getSystem_version() {
        return system_version;
    }

    public String getRegion_code() {
        return region_code;
    }

    public String getSp_id() {
        return sp_id;
    }

    public String getPlatform_id() {
        return platform_id;
    }

    /**
     * The only setter here; it lets the user id be replaced after the snapshot is taken.
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
