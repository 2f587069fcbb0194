/*
 * Internal heartbeat log record that extends VideoBean_SDKPrivate with a heartbeat type and a
 * location. The constructor tags it with log type "heartbeat".
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

/**
 * 内部心跳日志对象
 */
public class HeartBeatBean_SDKSDKPrivate extends VideoBean_SDKPrivate {
    /**
     * The fields start empty and are protected, so subclasses can write them directly as well as
     * through the setters.
     */
    protected String heartbeat_type = "";// 心跳类型：view 或视频类型
    /**
     * Latitude and longitude are kept as strings, the same type IInitData.getLatitude and
     * getLongitude return.
     */
    protected String latitude = "";// 纬度
    protected String longitude = "";// 经度

    public HeartBeatBean_SDKSDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
        log_type = "heartbeat";
    }

    public String getHeartbeat_type() {
        return heartbeat_type;
    }

    public void setHeartbeat_type(String heartbeat_type) {
        this.heartbeat_type = heartbeat_type;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
