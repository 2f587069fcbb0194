/*
 * Internal play action log record that extends VideoBean_SDKPrivate. Each playback event fills the
 * type, status, times, duration, start and end positions and an extension map through setters, and
 * the constructor tags the record with log type "play".
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.util.Map;

/**
 * 内部播放行为日志对象
 */
public class PlayActionBean_SDKSDKPrivate extends VideoBean_SDKPrivate {
    /**
     * Timing and position fields are strings, not numbers, so callers format values before setting
     * them; for example, a 1500 ms pause is stored as "1500" in duration.
     */
    protected String event_type = "";// 事件类型
    protected String event_status = "";// 事件状态
    protected String event_time = "";// 事件时间
    protected String duration = "";// 持续时长（毫秒）
    protected String report_time = "";// 上报时间
    protected String start_play_pos = "";// 开始播放位置
    protected String end_play_pos = "";// 结束播放位置
    /**
     * Starts as null, unlike the string fields. setExt_info keeps the caller's map by reference,
     * so later changes to that map show in this record.
     */
    protected Map<String, Object> ext_info;// 附属字段

    public PlayActionBean_SDKSDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
        log_type = "play";
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getEvent_status() {
        return event_status;
    }

    public void setEvent_status(String event_status) {
        this.event_status = event_status;
    }

    public String getEvent_time() {
        return event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getReport_time() {
        return report_time;
    }

    public void setReport_time(String report_time) {
        this.report_time = report_time;
    }

    public String getStart_play_pos() {
        return start_play_pos;
    }

    public void setStart_play_pos(String start_play_pos) {
        this.start_play_pos = start_play_pos;
    }

    public String getEnd_play_pos() {
        return end_play_pos;
    }

    public void setEnd_play_pos(String end_play_pos) {
        this.end_play_pos = end_play_pos;
    }

    public Map<String, Object> getExt_info() {
        return ext_info;
    }

    public void setExt_info(Map<String, Object> ext_info) {
        this.ext_info = ext_info;
    }
}
