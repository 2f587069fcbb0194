/*
 * Holds the identifiers for the search box record, reported under "behaviour"/"search", with the
 * same five fields as the other search records.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * 搜索框记录
 */
public class SearchDataNode extends BaseDataNode {
    @FieldMapping(name = "media_asset_id")
    private String media_asset_id;
    @FieldMapping(name = "category_id")
    private String category_id;
    @FieldMapping(name = "video_id")
    private String video_id;
    @FieldMapping(name = "live_id")
    private String live_id;
    @FieldMapping(name = "live_name")
    private String live_name;

    /**
     * Arguments are copied straight into the fields; nothing here validates them, so empty or null
     * values pass through unchanged.
     */
    public SearchDataNode(
            String media_asset_id
            ,String category_id
            ,String video_id
            ,String live_id
            ,String live_name) {
        super("behaviour","search");

        this.media_asset_id = media_asset_id;
        this.category_id = category_id;
        this.video_id = video_id;
        this.live_id = live_id;
        this.live_name = live_name;
    }
}
