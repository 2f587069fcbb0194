/*
 * Reads a media asset id and a category id from the action/ext_info branch of the page data node
 * and pulls the order list from the data service under those ids. dealLoadData hands any non-null
 * reply to the caller's callback. doPrefetch issues the same query on a supplied service but
 * leaves the reply unused. A missing id node becomes an empty string rather than stopping the
 * query.
 */
package com.dalnorix.aaa.app.render.component.helper;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class AssetBookedPageDataHeplerImpl implements DataHelperFactory.DataHelperIface {
    @Override
    public void dealLoadData(final DataHelperFactory.DataHelperCallback callback, final XulDataNode dataNode) {
        // Both arguments are required; when either is null nothing is queried and the callback is
        // never invoked.
        if (callback == null || dataNode == null) {
            return;
        }
        XulDataNode mediaAssetIdNode = dataNode.getChildNode("action", "ext_info", "media_asset_id");
        XulDataNode categoryIdNode = dataNode.getChildNode("action", "ext_info", "category_id");
        // The empty default lets a node without ext_info still run the query, with empty
        // category_id and assets_id parameters.
        String mediaAssetId = "";
        if (mediaAssetIdNode != null) {
            mediaAssetId = mediaAssetIdNode.getValue();
        }
        String categoryId = "";
        if (categoryIdNode != null) {
            categoryId = categoryIdNode.getValue();
        }
        XulDataService.obtainDataService().query(TestProvider.DP_MY_ORDER)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_MY_ORDER_LIST)
                .where("category_id").is(categoryId).where("assets_id").is(mediaAssetId)
                .pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode reply) {
                        // A null reply is dropped, so the callback never fires in that case.
                        // returnCode is not checked, so any non-null reply is passed on whatever
                        // its code.
                        if (reply != null) {
                            callback.onLoadDataSuccess(reply);
                        }
                    }
                });
    }

    @Override
    public void doPrefetch(XulDataService dataService, XulView srcView, XulDataNode dataNode) {
        // Only the data node is checked here; a null node skips the query entirely.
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
            dataService.query(TestProvider.DP_MY_ORDER)
                    .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_MY_ORDER_LIST)
                    .where("category_id").is(categoryId).where("assets_id").is(mediaAssetId)
                    .pull(new XulDataCallback() {
                        // The result is ignored, so this handler has nothing to deliver.
                        @Override
                        public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode reply) {

                        }
                    });
        }
    }
}
