/*
 * Holds one playback's ids, video type, playbill start and length, names, event status and page
 * id. The fields are public, so they can be set directly as well as read through the matching
 * getters.
 */
package com.dalnorix.data.acquisition.bean;

import com.dalnorix.data.acquisition.bean.type.VideoType;

/**
 * 播放参数（1.0兼容），由 CompatPlayData 转为 beanExternal.PlayParams
 */
public class PlayParams {
    public String asset_id;
    public String category_id;
    public String video_id;
    /**
     * Can be null when set directly or passed in that way; read it through getVideo_type to get a
     * non-null value.
     */
    public VideoType video_type;
    public String episode_id;
    public String media_id;
    public long playbill_start_time;
    public long playbill_length;
    public String video_name;
    public String playbill_name;
    public String event_status;
    public String page_id;

    /**
     * Stores every argument as given with no checks, so a null argument stays null; only
     * video_type gets a fallback, and that fallback is applied in its getter.
     */
    public PlayParams(String asset_id, String category_id, String video_id, VideoType video_type, String episode_id, String media_id,
                      long playbill_start_time, long playbill_length, String video_name, String playbill_name, String event_status,
                      String page_id) {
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
    }

    public String getAsset_id() {
        return asset_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getVideo_id() {
        return video_id;
    }

    /**
     * Never null: an unset type reads as VideoType.NULL.
     */
    public VideoType getVideo_type() {
        return video_type == null ? VideoType.NULL : video_type;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public String getMedia_id() {
        return media_id;
    }

    public long getPlaybill_start_time() {
        return playbill_start_time;
    }

    public long getPlaybill_length() {
        return playbill_length;
    }

    public String getVideo_name() {
        return video_name;
    }

    public String getPlaybill_name() {
        return playbill_name;
    }

    public String getEvent_status() {
        return event_status;
    }

    public String getPage_id() {
        return page_id;
    }

    @Override
    public String toString() {
        // Prints the raw video_type field, so an unset type shows as null here while getVideo_type
        // reports VideoType.NULL. String fields are quoted and the two long fields are not.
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
}
