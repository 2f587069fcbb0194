/*
 * Base for video reports. The constructor fills the asset, category and video ids by parsing the
 * node's children through DataModelUtils, and stores the event time as given.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

/**
 * Reports about one video. Its asset, category and video ids come from the node's "categoryId"
 * and "mediaId" children.
 */
public abstract class MediaDataNode extends BaseDataNode {
    @FieldMapping(name = "media_asset_id")
    private String mediaAssetId;
    @FieldMapping(name = "category_id")
    private String categoryId;
    @FieldMapping(name = "video_id")
    private String videoId;
    @FieldMapping(name = "event_time")
    private String eventTime;

    protected MediaDataNode(String type, String eventType, XulDataNode dataNode, String eventTime) {
        super(type, eventType);
        this.eventTime = eventTime;
        // A null node leaves all three ids null, so they are left out of the report, as a null
        // eventTime is.
        if (dataNode != null) {
            DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(dataNode.getChildNodeValue("categoryId"));
            mediaAssetId = categoryIdObj.assetId;
            categoryId = categoryIdObj.categoryId;
            videoId = DataModelUtils.parseMediaId(dataNode.getChildNodeValue("mediaId")).videoId;
        }
    }
}
