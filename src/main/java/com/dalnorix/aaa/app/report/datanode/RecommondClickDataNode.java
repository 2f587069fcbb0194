/*
 * Turns a clicked recommendation node into a "recommend"/"click" report record, deriving media
 * asset, category and video ids from two child values of the node.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

public class RecommondClickDataNode extends BaseDataNode {

    @FieldMapping(name = "media_asset_id")
    private String mediaAssetId;
    @FieldMapping(name = "category_id")
    private String categoryId;
    @FieldMapping(name = "video_id")
    private String videoId;

    public RecommondClickDataNode(XulDataNode dataNode) {
        super("recommend","click");
        // The node is read without a null check, so callers must pass a non-null node; the single
        // categoryId value feeds two report fields through parseCategoryId.
        String catId =  dataNode.getChildNodeValue("categoryId");
        DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(catId);
        mediaAssetId = categoryIdObj.assetId;
        categoryId = categoryIdObj.categoryId;

        String mediaId = dataNode.getChildNodeValue("mediaId");
        DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);
        videoId = mediaIdObj.videoId;

    }
}
