/*
 * Playback log record: adds page, play session, content and programme-schedule identifiers to the
 * common fields, all held as strings. It sets no log type, so log_type stays null unless
 * setLog_type is called.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

/**
 * 内部播放日志对象
 */
public class VideoBean_SDKPrivate extends BaseBean_SDKPrivate {
    /**
     * Every field here starts as an empty string, so an unset field is reported as empty; the
     * setters still accept null and store it.
     */
    protected String page_sid = "";// 页面会话ID
    protected String play_sid = "";// 播放会话ID
    protected String page_id = "";// 页面ID
    protected String asset_id = "";// 资产ID
    protected String category_id = "";// 栏目ID
    protected String video_id = "";// 内容ID
    protected String video_name = "";// 内容名称
    protected String video_type = "";// 内容类型
    protected String episode_id = "";// 分集ID
    protected String media_id = "";// 媒资ID
    /**
     * playbill_start_time and playbill_length are plain strings; this class enforces no format or
     * unit on them.
     */
    protected String playbill_start_time = "";// 节目开始时间
    protected String playbill_length = "";// 内容时长
    protected String playbill_name = "";// 节目名称

    /**
     * Only the base constructor runs, so the record holds the shared device and time values and
     * empty video fields until setters are called.
     */
    public VideoBean_SDKPrivate(STCDataShareCenter dataShareCenter) {
        super(dataShareCenter);
    }

    public String getPage_sid() {
        return page_sid;
    }

    /**
     * Setters accept any value, including null, and do not check that page_sid, play_sid or the
     * content ids belong together.
     */
    public void setPage_sid(String page_sid) {
        this.page_sid = page_sid;
    }

    public String getPlay_sid() {
        return play_sid;
    }

    public void setPlay_sid(String play_sid) {
        this.play_sid = play_sid;
    }

    // 页面ID
    public String getPage_id() {
        return page_id;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    // 资产ID
    public String getAsset_id() {
        return asset_id;
    }

    public void setAsset_id(String asset_id) {
        this.asset_id = asset_id;
    }

    // 栏目ID
    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    /**
     * Getters return the stored reference with no defaulting, so a field set to null reads back as
     * null.
     */
    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getVideo_name() {
        return video_name;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }

    public String getVideo_type() {
        return video_type;
    }

    public void setVideo_type(String video_type) {
        this.video_type = video_type;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    // 媒资ID
    public String getMedia_id() {
        return media_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    // 节目开始时间
    public String getPlaybill_start_time() {
        return playbill_start_time;
    }

    public void setPlaybill_start_time(String playbill_start_time) {
        this.playbill_start_time = playbill_start_time;
    }

    // 内容时长
    public String getPlaybill_length() {
        return playbill_length;
    }

    public void setPlaybill_length(String playbill_length) {
        this.playbill_length = playbill_length;
    }

    // 节目名称
    public String getPlaybill_name() {
        return playbill_name;
    }

    public void setPlaybill_name(String playbill_name) {
        this.playbill_name = playbill_name;
    }
}
