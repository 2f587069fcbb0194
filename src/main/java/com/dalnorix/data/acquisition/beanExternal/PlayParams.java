/*
 * Value object describing one playback event: content and channel ids, video type, programme start
 * and length, names, status, page id, current position and a map of extra fields. The field
 * initializers run first, but the only constructor then assigns every field from its arguments,
 * nulls included, and gives ext_info a fresh HashMap. Because the map always exists, putExt_info
 * and putAllExt_info can add to it without a null check.
 */
package com.dalnorix.data.acquisition.beanExternal;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanExternal.type.VideoType;

import java.util.HashMap;
import java.util.Map;

/**
 * 填充播放事件的event_value数据结构
 */

public class PlayParams implements BaseBeanExternal {
    public String page_id = "";//播放详细页面

    /**
     * 点播：asset_id（媒资id）、category_id（内容包id）、media_id（片源id）
     * 直播和时移：video_id（频道id）、video_name（频道名称）、current_position（当前播放点，请以毫秒进行换算）
     * 都需要：episode_id（剧集id）。这些数据如果没有，传空值即可
     */
    public String asset_id = "";
    public String category_id = "";
    public String video_id = "";
    public VideoType video_type = VideoType.NULL;
    public String episode_id = "";
    public String media_id = "";
    public long playbill_start_time = 0L;
    public long playbill_length = 0L;
    public String video_name = "";
    public String playbill_name = "";
    public String event_status = "";
    /**
     * Never null after construction. getExt_info hands out this same map, so callers can change it
     * directly.
     */
    public Map<String,Object> ext_info;//附属字段
    public long current_position;
    /**
     * The parameter order differs from the field order: page_id and currentPosition come last,
     * after event_status. Most parameters are Strings, so a swapped argument compiles without any
     * warning.
     */
    public PlayParams(String asset_id, String category_id, String video_id, VideoType video_type, String episode_id, String media_id
            , long playbill_start_time, long playbill_length, String video_name, String playbill_name, String event_status,
                      String page_id, long currentPosition) {
        this.asset_id = asset_id;
        this.category_id = category_id;
        this.video_id = video_id;
        this.video_type = video_type;
        this.episode_id = episode_id;
        this.media_id = media_id;
        this.playbill_start_time = playbill_start_time;
        this.playbill_length = playbill_length;
        this.video_name = video_name;
        this.playbill_name = playbill_name;
        this.event_status = event_status;
        this.page_id = page_id;
        this.ext_info = new HashMap<>();
        this.current_position = currentPosition;
    }

    @Override
    public String toString() {
        // Leaves out ext_info and current_position.
        return "PlayParams{" +
                "asset_id='" + asset_id + '\'' +
                ", category_id='" + category_id + '\'' +
                ", video_id='" + video_id + '\'' +
                ", video_type=" + video_type +
                ", episode_id='" + episode_id + '\'' +
                ", media_id='" + media_id + '\'' +
                ", playbill_start_time=" + playbill_start_time +
                ", playbill_length=" + playbill_length +
                ", video_name='" + video_name + '\'' +
                ", playbill_name='" + playbill_name + '\'' +
                ", event_status='" + event_status + '\'' +
                ", page_id='" + page_id + '\'' +
                '}';
    }

    public String getPage_id() {
        return page_id;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    public String getAsset_id() {
        return this.asset_id;

    }

    public String getCategory_id() {
        return this.category_id;

    }

    public String getVideo_id() {
        return this.video_id;

    }

    public VideoType getVideo_type() {
        return this.video_type;

    }

    public String getEpisode_id() {
        return this.episode_id;

    }

    public String getMedia_id() {
        return this.media_id;

    }

    public long getPlaybill_start_time() {
        return this.playbill_start_time;
    }

    public long getPlaybill_length() {
        return this.playbill_length;
    }

    public String getVideo_name() {
        return this.video_name;

    }

    public String getPlaybill_name() {
        return this.playbill_name;

    }

    public String getEvent_status() {
        return this.event_status;

    }

    /**
     * Returns the live map, never a copy; changes made through it appear in this object.
     */
    public Map<String,Object> getExt_info() {
        return ext_info;
    }

    /**
     * Skips null or empty keys. The value is stored as given, including null, and a repeated key
     * replaces the old value. For example, putExt_info("", 5) does nothing, while
     * putExt_info("rate", null) stores rate=null.
     */
    public void putExt_info(String key, Object value) {
        if (!TextUtils.isEmpty(key)) {
            ext_info.put(key, value);
        }
    }

    /**
     * A null map is ignored. Entries are copied with putAll, so the empty-key check of putExt_info
     * does not apply, and incoming values overwrite existing keys.
     */
    public void putAllExt_info(Map<String, Object> ext_info) {
        if (ext_info != null) {
            this.ext_info.putAll(ext_info);
        }
    }

    public long getCurrent_position() {
        return current_position;
    }

    /**
     * Only current_position and page_id have setters; the other fields are changed through the
     * public fields.
     */
    public void setCurrent_position(long current_position) {
        this.current_position = current_position;
    }

}
