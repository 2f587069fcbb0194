/*
 * Start-up log record with log type "start". On construction it captures the primary ABI from
 * Build and the RAM and ROM sizes from MemInfoUtils; the other device and timing fields are left
 * for setters. It also carries the common identity fields and timestamps set by the base class.
 */
package com.dalnorix.data.acquisition.beanInternal;

import android.os.Build;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.utils.MemInfoUtils;

/**
 * 内部启动日志对象
 */
public class StartUpBean_SDKPrivate extends BaseBean_SDKPrivate {
    /**
     * Only duration and ad_duration default to an empty string; every other string field below
     * starts as null until it is set.
     */
    protected String duration = "";// 加载时长
    protected String ad_duration = "";// 广告时长
    protected String factory_id;// STB设备厂商ID
    protected String device_version;// STB设备型号
    protected String soft_version;// STB设备软件版本
    protected String serial_number;// STB序列号
    protected String ca_number;// CA号
    protected String ac_code;// AC码
    protected String cpu_type;// 机顶盒CPU版本号
    protected String release_date;// 固件发布时间
    protected String launcher_version;// 主控版本
    protected String gpu;// 机顶盒GPU版本
    protected String app_channel;// 渠道
    protected String storage;// 存储器名称
    protected String cpu;// CPU型号
    protected String frequency;// CPU频率
    protected String memory_size;// 内存大小
    protected long ram;// RAM大小（MemInfoUtils结果除以1024）
    protected long rom;// ROM大小（MemInfoUtils结果除以1024）

    public StartUpBean_SDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
        log_type = "start";
        // Filled with Build.CPU_ABI, the device's primary native ABI string.
        this.cpu = Build.CPU_ABI;
        // Integer division truncates: a reported size of 2,097,152 becomes 2048, and 1,500 becomes
        // 1.
        this.ram = MemInfoUtils.getRAMSize() / 1024;
        this.rom = MemInfoUtils.getROMSize() / 1024;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Setters in this class accept any string, including null, and overwrite the previous value
     * without checks on format or unit.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getAd_duration() {
        return ad_duration;
    }

    public void setAd_duration(String ad_duration) {
        this.ad_duration = ad_duration;
    }

    // STB设备厂商ID
    public String getFactory_id() {
        return factory_id;
    }

    public void setFactory_id(String factory_id) {
        this.factory_id = factory_id;
    }

    // STB设备型号
    public String getDevice_version() {
        return device_version;
    }

    public void setDevice_version(String device_version) {
        this.device_version = device_version;
    }

    // STB设备软件版本
    public String getSoft_version() {
        return soft_version;
    }

    public void setSoft_version(String soft_version) {
        this.soft_version = soft_version;
    }

    // STB序列号
    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    // CA号
    public String getCa_number() {
        return ca_number;
    }

    public void setCa_number(String ca_number) {
        this.ca_number = ca_number;
    }

    // AC码
    public String getAc_code() {
        return ac_code;
    }

    public void setAc_code(String ac_code) {
        this.ac_code = ac_code;
    }

    // 机顶盒CPU版本号
    public String getCpu_type() {
        return cpu_type;
    }

    public void setCpu_type(String cpu_type) {
        this.cpu_type = cpu_type;
    }

    // 固件发布时间
    public String getRelease_date() {
        return release_date;
    }

    public void setRelease_date(String release_date) {
        this.release_date = release_date;
    }

    // 主控版本
    public String getLauncher_version() {
        return launcher_version;
    }

    public void setLauncher_version(String launcher_version) {
        this.launcher_version = launcher_version;
    }

    // 机顶盒GPU版本
    public String getGpu() {
        return gpu;
    }

    public void setGpu(String gpu) {
        this.gpu = gpu;
    }

    /**
     * app_channel has no initializer, so it reads null until setApp_channel is called.
     */
    public String getApp_channel() {
        return app_channel;
    }

    public void setApp_channel(String app_channel) {
        this.app_channel = app_channel;
    }

    // 硬件CPU型号
    public String getCpu() {
        // Returns the ABI captured in the constructor unless setCpu has replaced it.
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    // 硬件CPU频率
    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    // 硬件内存大小
    public String getMemory_size() {
        return memory_size;
    }

    public void setMemory_size(String memory_size) {
        this.memory_size = memory_size;
    }

    // 硬件存储器名称
    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }
}
