/*
 * Pulls the media listing for an asset page from the catalog provider, using the media filter and
 * a key built from the media asset and category ids in action/ext_info. dealLoadData forwards a
 * non-null reply to the callback together with the clause's data operation, so the receiver gets
 * both through the varargs. doPrefetch issues the identical pull on a supplied service and ignores
 * the result. Absent id nodes become empty strings.
 */
package com.dalnorix.aaa.app.render.component.helper;

import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class AssetPageDataHelperImpl implements DataHelperFactory.DataHelperIface {
    @Override
    public void dealLoadData(final DataHelperFactory.DataHelperCallback callback, XulDataNode dataNode) {
        // With a null callback or node nothing is queried and no callback follows.
        if (callback == null || dataNode == null) {
            return;
        }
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
        // Unlike the category helper, this one uses the media filter and pull rather than exec.
        XulDataService.obtainDataService().query(TestProvider.DP_CATALOGS)
                .where(TestProvider.DK_CAT).is(DataModelUtils.buildCategoryId(mediaAssetId, categoryId))
                .where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_MEDIA)
                .pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode reply) {
                        if (reply != null) {
                            // The data operation arrives as args[0] of onLoadDataSuccess. It is
                            // present only from this helper, since the other helpers pass the node
                            // alone.
                            callback.onLoadDataSuccess(reply, clause.dataOperation());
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
            // Matches the dealLoadData query clause for clause (DP_CATALOGS, same key, media
            // filter); the reply is not used here.
            dataService.query(TestProvider.DP_CATALOGS)
                    .where(TestProvider.DK_CAT).is(DataModelUtils.buildCategoryId(mediaAssetId, categoryId))
                    .where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_MEDIA)
                    .pull(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode reply) {

                        }
                    });
        }
    }
}
