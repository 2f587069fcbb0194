/*
 * Page-load event record. The constructor starts every page and playback field at an empty string
 * or zero, so getters return no null until a setter stores one. The extra-info map stays null
 * until the first addExtInfo call creates it. addExtInfo, removeExtInfo and hasExtInfo manage that
 * map, and getExtInfo hands out the map itself. Fields are protected, so subclasses may read and
 * change them directly.
 */
package com.dalnorix.data.acquisition.bean;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面加载事件对象
 */
public class PageLoadedBean extends BaseBean {

    protected String asset_id;
    protected String category_id;
    protected String video_id;
    protected String video_name;
    protected String episode_id;
    protected String media_id;
    protected long playbill_start_time;
    protected long playbill_length;
    protected String playbill_name;
    protected String test_item_id;
    protected String test_item_tag;
    protected String recommend_code;
    /**
     * Null means no extra info has been added yet; it can also be an empty map after every key has
     * been removed.
     */
    protected Map<String, Object> extInfo;

    /**
     * The base constructor runs first and fills the common fields from the share center. The
     * values below are placeholders that callers replace through the setters.
     */
    public PageLoadedBean() {
        super();
        asset_id = "";
        category_id = "";
        video_id = "";
        video_name = "";
        episode_id = "";
        media_id = "";
        playbill_start_time = 0;
        playbill_length = 0;
        playbill_name = "";
        test_item_id = "";
        test_item_tag = "";
        recommend_code = "";
        extInfo = null;
    }

    public String getAsset_id() {
        return asset_id;
    }

    public void setAsset_id(String asset_id) {
        this.asset_id = asset_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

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

    public String getEpisode_id() {
        return episode_id;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    public String getMedia_id() {
        return media_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    public long getPlaybill_start_time() {
        return playbill_start_time;
    }

    public void setPlaybill_start_time(long playbill_start_time) {
        this.playbill_start_time = playbill_start_time;
    }

    public long getPlaybill_length() {
        return playbill_length;
    }

    public void setPlaybill_length(long playbill_length) {
        this.playbill_length = playbill_length;
    }

    public String getPlaybill_name() {
        return playbill_name;
    }

    public void setPlaybill_name(String playbill_name) {
        this.playbill_name = playbill_name;
    }

    public String getTest_item_id() {
        return test_item_id;
    }

    public void setTest_item_id(String test_item_id) {
        this.test_item_id = test_item_id;
    }

    public String getTest_item_tag() {
        return test_item_tag;
    }

    public void setTest_item_tag(String test_item_tag) {
        this.test_item_tag = test_item_tag;
    }

    public String getRecommend_code() {
        return recommend_code;
    }

    public void setRecommend_code(String recommend_code) {
        this.recommend_code = recommend_code;
    }

    /**
     * Null or empty keys are ignored, a null value is stored as an empty string, and a repeated
     * key replaces the earlier value. For example, addExtInfo("from", null) followed by
     * addExtInfo("from", 3) leaves {from=3}.
     */
    public void addExtInfo(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        if (value == null) {
            value = "";
        }

        // The map is created lazily here, so records that never add extra info keep extInfo null.
        if (extInfo == null) {
            extInfo = new HashMap<>();
        }

        extInfo.put(key, value);
    }

    /**
     * Does nothing when no map exists yet. Removing the last key leaves an empty map rather than
     * null.
     */
    public void removeExtInfo(String key) {
        if (extInfo != null) {
            extInfo.remove(key);
        }
    }

    /**
     * True only when the map exists and holds at least one entry, so it covers both the null case
     * and the emptied case.
     */
    public boolean hasExtInfo() {
        return extInfo != null && extInfo.size() > 0;
    }

    /**
     * Returns the live map, not a copy, or null; check hasExtInfo first if null must be avoided.
     */
    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    @Override
    public String toString() {
        // Prints only this class's fields; the inherited common fields are left out.
        return "PageLoadedBean{" +
                "asset_id='" + asset_id + '\'' +
                ", category_id='" + category_id + '\'' +
                ", video_id='" + video_id + '\'' +
                ", video_name='" + video_name + '\'' +
                ", episode_id='" + episode_id + '\'' +
                ", media_id='" + media_id + '\'' +
                ", playbill_start_time=" + playbill_start_time +
                ", playbill_length=" + playbill_length +
                ", playbill_name='" + playbill_name + '\'' +
                ", test_item_id='" + test_item_id + '\'' +
                ", test_item_tag='" + test_item_tag + '\'' +
                ", recommend_code='" + recommend_code + '\'' +
                ", extInfo=" + extInfo +
                '}';
    }
}
