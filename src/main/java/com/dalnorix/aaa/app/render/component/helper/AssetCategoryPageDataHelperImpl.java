/*
 * Loads a category's sub-items from the catalog provider with the category filter. The key is
 * built from the media asset and category ids found in the node's action/ext_info branch.
 * dealLoadData runs the query with exec and rebuilds each child of the reply's sub_items through
 * paresCategory, then hands the new sub_items node to the callback. doPrefetch runs the same exec
 * on a supplied service and ignores the reply. DataHelperFactory maps both the category and the
 * child category action to this class.
 */
package com.dalnorix.aaa.app.render.component.helper;

import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class AssetCategoryPageDataHelperImpl implements DataHelperFactory.DataHelperIface {
    @Override
    public void dealLoadData(final DataHelperFactory.DataHelperCallback callback, XulDataNode dataNode) {
        if (callback == null || dataNode == null) {
            return;
        }
        XulDataNode mediaAssetIdNode = dataNode.getChildNode("action", "ext_info", "media_asset_id");
        XulDataNode categoryIdNode = dataNode.getChildNode("action", "ext_info", "category_id");
        dataNode.getChildNode("action", "act");
        String mediaAssetId = "";
        if (mediaAssetIdNode != null) {
            mediaAssetId = mediaAssetIdNode.getValue();
        }
        String categoryId = "";
        if (categoryIdNode != null) {
            categoryId = categoryIdNode.getValue();
        }
        // Both ids, empty when absent, are combined into the single category key by
        // DataModelUtils.buildCategoryId.
        XulDataService.obtainDataService().query(TestProvider.DP_CATALOGS)
                .where(TestProvider.DK_CAT).is(DataModelUtils.buildCategoryId(mediaAssetId, categoryId))
                .where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_CAT)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode reply) {
                        if (reply != null) {
                            // Without a reply, or without a sub_items child in it, the callback is
                            // not called.
                            XulDataNode subItems = reply.getChildNode("sub_items");
                            if (subItems != null) {
                                // A fresh sub_items node is built, so the callback receives the
                                // items produced by paresCategory rather than the reply's own
                                // sub_items node.
                                XulDataNode returnSubItems = XulDataNode.obtainDataNode("sub_items");
                                // Children are walked with getFirstChild/getNext. An empty
                                // sub_items still yields an empty node that is passed to the
                                // callback.
                                for (XulDataNode item = subItems.getFirstChild(); item != null; item = item.getNext()) {
                                    XulDataNode midItem = paresCategory(item);
                                    returnSubItems.appendChild(midItem);
                                }
                                callback.onLoadDataSuccess(returnSubItems);
                            }
                        }
                    }
                });
    }

    @Override
    public void doPrefetch(XulDataService dataService, XulView srcView, XulDataNode dataNode) {
        if (dataNode != null) {
            XulDataNode mediaAssetIdNode = dataNode.getChildNode("action", "ext_info", "media_asset_id");
            XulDataNode categoryIdNode = dataNode.getChildNode("action", "ext_info", "category_id");
            String mediaAssetId = "";
            if (mediaAssetIdNode != null) {
                mediaAssetId = mediaAssetIdNode.getValue();
            }
            String categoryId = "";
            if (categoryIdNode != null) {
                categoryId = categoryIdNode.getValue();
            }
            dataService.query(TestProvider.DP_CATALOGS)
                    .where(TestProvider.DK_CAT).is(DataModelUtils.buildCategoryId(mediaAssetId, categoryId))
                    .where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_CAT)
                    .exec(new XulDataCallback() {
                        // The reply is not used; only the query is issued.
                        @Override
                        public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode reply) {

                        }
                    });
        }
    }

    /**
     * 复制条目的子节点，并把 images 下的图片放到 posters 节点下
     */
    protected XulDataNode paresCategory(XulDataNode item) {
        // Example: an item with children name and images{a,b} becomes item{name, posters{a,b}}.
        // Children keep their order, with posters placed where images stood. Each images child
        // adds its own posters node, so two images children give two posters nodes.
        XulDataNode mItem = XulDataNode.obtainDataNode("item");
        for (XulDataNode itemChild = item.getFirstChild(); itemChild != null; itemChild = itemChild.getNext()) {
            if (itemChild.getName().equals("images")) {
                XulDataNode posters = mItem.appendChild("posters");
                for (XulDataNode image = itemChild.getFirstChild(); image != null; image = image.getNext()) {
                    posters.appendChild(image.makeClone());
                }
            } else {
                mItem.appendChild(itemChild.makeClone());
            }
        }
        return mItem;
    }
}
