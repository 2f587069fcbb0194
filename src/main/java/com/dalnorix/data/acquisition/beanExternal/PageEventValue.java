/*
 * Value object describing one page-load event: a page tag, topic, billing content, playability
 * state, playback ids, recommendation code, A/B info and source page. Every string field starts as
 * an empty string and ab_info as null. Each constructor sets a different subset and leaves the
 * rest at those defaults. Arguments are stored as passed, so a null argument replaces the empty
 * default with null. Getters and setters cover every field except source_page, which is reached
 * only as a public field.
 */
package com.dalnorix.data.acquisition.beanExternal;

/**
 * 填充页面加载事件的event_value数据结构
 */

public class PageEventValue implements BaseBeanExternal {
    /**
     * 区别页面的tag
     */
    public String page_type = "";

    /**
     * 专题id，和专题名称，此参数可能为空，为空传空值即可
     */
    public String special_id = "";
    public String special_name = "";

    /**
     * 计费内容id，和计费内容名称，此参数可能为空，为空传空值即可
     */
    public String product_id = "";
    public String product_name = "";

    /**
     * 可播放状态
     */
    public String auth_state = "";

    /**
     * 播放相关信息
     * 点播：asset_id（媒资id）、category_id（内容包id）、media_id（片源id）
     * 直播和时移：video_id（频道id）、video_name（频道名称）
     * 都需要：episode_id（剧集id）。
     * 这些数据如果没有，传空值即可
     */
    public String asset_id = "";
    public String category_id = "";
    public String video_id = "";
    public String video_name = "";
    public String episode_id = "";
    public String media_id = "";

    /**
     * 其他数据
     */
    public String recommend_code = "";
    /**
     * The only non-string field and the only one whose default is null. No constructor sets it, so
     * it stays null until setAb_info is called.
     */
    public ABInfo ab_info;

    /**
     * 来源页面，如详情页，搜索页等，非页面tag
     */
    public String source_page = "";


    /**
     * Sets only the page tag; all playback, topic, billing and recommendation fields remain empty
     * strings.
     */
    public PageEventValue(String page_type) {
        this.page_type = page_type;
    }


    /**
     * For playback pages: fills the page tag and the six playback ids, and leaves topic, billing,
     * auth state and recommendation code empty.
     */
    public PageEventValue(String page_type, String asset_id, String category_id, String video_id, String video_name, String episode_id, String media_id) {
        this.page_type = page_type;
        this.asset_id = asset_id;
        this.category_id = category_id;
        this.video_id = video_id;
        this.video_name = video_name;
        this.episode_id = episode_id;
        this.media_id = media_id;
    }

    /**
     * For topic pages: fills only the page tag plus the topic id and name.
     */
    public PageEventValue(String page_type, String special_id, String special_name) {
        this.page_type = page_type;
        this.special_id = special_id;
        this.special_name = special_name;
    }

    /**
     * Fills everything the seven-argument form does plus billing, auth state and topic, but not
     * recommend_code, which stays empty.
     */
    public PageEventValue(String page_type, String asset_id, String category_id, String video_id, String video_name, String episode_id, String media_id,
                   String product_id, String product_name, String auth_state, String special_id, String special_name) {
        this.page_type = page_type;
        this.asset_id = asset_id;
        this.category_id = category_id;
        this.video_id = video_id;
        this.video_name = video_name;
        this.episode_id = episode_id;
        this.media_id = media_id;
        this.product_id = product_id;
        this.product_name = product_name;
        this.auth_state = auth_state;
        this.special_id = special_id;
        this.special_name = special_name;
    }

    /**
     * Like the twelve-argument form, with recommend_code added as the eighth argument, right after
     * media_id and before product_id. Every parameter is a String, so passing arguments in the
     * other constructor's order still compiles but shifts the values; for example, a product id
     * would land in recommend_code.
     */
    public PageEventValue(String page_type, String asset_id, String category_id, String video_id, String video_name, String episode_id, String media_id,
                   String recommend_code, String product_id, String product_name,
                   String auth_state, String special_id, String special_name) {
        this.page_type = page_type;
        this.asset_id = asset_id;
        this.category_id = category_id;
        this.video_id = video_id;
        this.video_name = video_name;
        this.episode_id = episode_id;
        this.media_id = media_id;
        this.recommend_code = recommend_code;
        this.product_id = product_id;
        this.product_name = product_name;
        this.auth_state = auth_state;
        this.special_id = special_id;
        this.special_name = special_name;
    }

    public String getPage_type() {
        return page_type;
    }

    public void setPage_type(String page_type) {
        this.page_type = page_type;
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

    /**
     * May return null, since ab_info has no default object.
     */
    public ABInfo getAb_info() {
        return ab_info;
    }

    /**
     * Apart from direct field access, this is the only way ab_info gets a value other than null.
     */
    public void setAb_info(ABInfo ab_info) {
        this.ab_info = ab_info;
    }

    public String getRecommend_code() {
        return recommend_code;
    }

    public void setRecommend_code(String recommend_code) {
        this.recommend_code = recommend_code;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getAuth_state() {
        return auth_state;
    }

    public void setAuth_state(String auth_state) {
        this.auth_state = auth_state;
    }

    public String getSpecial_id() {
        return special_id;
    }

    public void setSpecial_id(String special_id) {
        this.special_id = special_id;
    }

    public String getSpecial_name() {
        return special_name;
    }

    public void setSpecial_name(String special_name) {
        this.special_name = special_name;
    }

    @Override
    public String toString() {
        // Prints every field except source_page; ab_info is shown through its own toString, or as
        // null.
        return "PageEventValue{" +
                "page_type='" + page_type + '\'' +
                ", asset_id='" + asset_id + '\'' +
                ", category_id='" + category_id + '\'' +
                ", video_id='" + video_id + '\'' +
                ", video_name='" + video_name + '\'' +
                ", episode_id='" + episode_id + '\'' +
                ", media_id='" + media_id + '\'' +
                ", ab_info=" + ab_info +
                ", recommend_code='" + recommend_code + '\'' +
                ", product_id='" + product_id + '\'' +
                ", product_name='" + product_name + '\'' +
                ", auth_state='" + auth_state + '\'' +
                ", special_id='" + special_id + '\'' +
                ", special_name='" + special_name + '\'' +
                '}';
    }
}
