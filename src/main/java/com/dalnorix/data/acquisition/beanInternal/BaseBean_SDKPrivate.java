/*
 * Common fields stamped onto each internal log record. The constructor reads user, device,
 * network, version and region values from the shared data center once, at creation, and records
 * two clocks. After that the record is a plain set of getters and setters with no link back to the
 * center. Subclasses call this constructor first and then assign log_type, which this class leaves
 * null.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.io.Serializable;

/**
 * 内部日志对象的基类
 */
public abstract class BaseBean_SDKPrivate implements Serializable {
    protected String log_type;// 日志类型
    protected String user_id = "";// 用户ID
    protected String device_id = "";// 设备ID
    protected String mac = "";// MAC地址
    protected String client_type = "";// 终端类型
    protected String network_type = "";// 网络类型
    protected String apk_version = "";// apk版本
    protected String system_name = "";// 系统名称
    protected String system_version = "";// 系统版本
    protected String region_code = "";// 地区代码
    protected String sp_id = "";// SPID
    protected String platform_id = "";// 平台ID
    protected String sdk_version = "";// sdk版本
    protected long create_time;// 日志生成时间（当前时间）
    protected long counter;// 记数器

    /**
     * The data center must be non-null, and getClientType must return non-null, or construction
     * throws a NullPointerException. Only the string values are held, so a record built earlier
     * keeps its values even if the center later holds different ones.
     */
    public BaseBean_SDKPrivate(STCDataShareCenter dataShareCenter) {
        this.user_id = dataShareCenter.getUserId();
        this.device_id = dataShareCenter.getDeviceId();
        this.mac = dataShareCenter.getMacId();
        // Uses the name() of the client type, lower-cased with the default locale, so a constant
        // named ABC is reported as abc.
        this.client_type = dataShareCenter.getClientType().name().toLowerCase();
        this.network_type = dataShareCenter.getNetWorkType();
        this.apk_version = dataShareCenter.getApkVersion();
        this.system_name = dataShareCenter.getSystemName();
        this.system_version = dataShareCenter.getSystemVersion();
        this.region_code = dataShareCenter.getRegionCode();
        this.sp_id = dataShareCenter.getSpId();
        this.platform_id = dataShareCenter.getPlatformId();
        this.sdk_version = dataShareCenter.getSdiVersion();
        // Wall-clock milliseconds since the epoch, which shift if the device clock is changed.
        this.create_time = System.currentTimeMillis();
        // Monotonic milliseconds taken from nanoTime, whose origin is arbitrary, so only
        // differences between counters are meaningful; 5,000,000,000 ns becomes 5000 after integer
        // division.
        this.counter = System.nanoTime() / 1000000;
    }

    public String getUser_id() {
        return user_id;
    }

    /**
     * The setters replace values captured at construction without any checks, so a null passed in
     * is stored and reported as null.
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getClient_type() {
        return client_type;
    }

    public void setClient_type(String client_type) {
        this.client_type = client_type;
    }

    public String getNetwork_type() {
        return network_type;
    }

    public void setNetwork_type(String network_type) {
        this.network_type = network_type;
    }

    public String getApk_version() {
        return apk_version;
    }

    public void setApk_version(String apk_version) {
        this.apk_version = apk_version;
    }

    public String getSystem_name() {
        return system_name;
    }

    public void setSystem_name(String system_name) {
        this.system_name = system_name;
    }

    public String getSystem_version() {
        return system_version;
    }

    public void setSystem_version(String system_version) {
        this.system_version = system_version;
    }

    public String getRegion_code() {
        return region_code;
    }

    public void setRegion_code(String region_code) {
        this.region_code = region_code;
    }

    public String getSp_id() {
        return sp_id;
    }

    public void setSp_id(String sp_id) {
        this.sp_id = sp_id;
    }

    public String getPlatform_id() {
        return platform_id;
    }

    public void setPlatform_id(String platform_id) {
        this.platform_id = platform_id;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public String getLog_type() {
        return log_type;
    }

    public void setLog_type(String log_type) {
        this.log_type = log_type;
    }

}
