/*
 * Serves the my-order list action for both query and pull clauses. A pull collection sends one
 * HTTP GET built from the clause's category_id and assets_id conditions. It then turns the
 * response's device_product and user_product lists into a single list/sub_items tree of item
 * nodes. parsePoint fills that shared sub_items node once per list and returns how many items it
 * added, and the two counts are summed into the size attribute. The result or an error reaches the
 * caller only through ctx.deliverResult or ctx.deliverError in the response handler, after exec
 * has already returned.
 */
package com.dalnorix.aaa.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;

public class MyOrderVideoProvider extends TestProvider{
    public static final String TARGET_NAME = DP_MY_ORDER;

    /**
     * Registers one shared instance under the DP_MY_ORDER name; until this runs the data service
     * has no provider for that name.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new MyOrderVideoProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        String act = clauseInfo.getConditionValue(DK_ACTION);
        // Only the my-order list action is handled here; every other action falls through to
        // TestProvider's handling.
        if (act.equals(DKV_ACT_GET_MY_ORDER_LIST)) {
            return doQueryOrder(ctx, clauseInfo);
        } else {
            return super.execQueryClause(ctx, clauseInfo);
        }
    }

    @Override
    public XulDataOperation execPullClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        String act = clauseInfo.getConditionValue(DK_ACTION);
        // Same routing as execQueryClause, so a pull clause and a query clause for the order list
        // get the same kind of operation.
        if (act.equals(DKV_ACT_GET_MY_ORDER_LIST)) {
            return doQueryOrder(ctx, clauseInfo);
        } else {
            return super.execPullClause(ctx, clauseInfo);
        }
    }

    /**
     * No request is sent here; it is sent only when the data service calls exec on the returned
     * collection.
     */
    private XulPullDataCollection doQueryOrder(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {

        XulPullDataCollection dataOperation = new XulPullDataCollection() {
            // Captured when the collection is built so the response handler, which runs later, can
            // set its error and pass it to deliverError or deliverResult.
            public XulDataService.Clause clause = clauseInfo.getClause();

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {

                XulHttpStack.XulHttpTask xulHttpTask  = XulHttpStack.newTask("n219_a_14");
                xulHttpTask.addQuery("nns_category_id",clauseInfo.getConditionValue("category_id"));
                xulHttpTask.addQuery("nns_media_assets_id",clauseInfo.getConditionValue("assets_id"));
                // nns_type is fixed to device for every request; only the category and assets ids
                // vary per clause.
                xulHttpTask.addQuery("nns_type","device");
                xulHttpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A missing body is reported as error -1 and nothing is parsed.
                        if (response.data == null) {
                            clause.setError(-1, "response data is null");
                            ctx.deliverError(callback, clause);
                            return 0;
                        }
                        try{
                            XulDataNode responseData = XulDataNode.build(response.data);
                            // The delivered tree has a fixed shape: a list root with one sub_items
                            // child that both product lists append into, so device items come
                            // before user items.
                            XulDataNode topDataRoot = XulDataNode.obtainDataNode("list");
                            XulDataNode dataListRoot = topDataRoot.appendChild("sub_items");
                            int allCount = 0;

                            // Either list may be absent; parsePoint returns 0 for a null list, so
                            // a response with only user_product still yields a list, possibly
                            // empty.
                            XulDataNode deviceItemList  = responseData.getChildNode("device_product");
                            allCount += parsePoint(dataListRoot, deviceItemList);


                            XulDataNode userItemList  = responseData.getChildNode("user_product");
                            allCount += parsePoint(dataListRoot, userItemList);

                            // Example: 2 device entries and 3 user entries, one of which lacks
                            // video_info, give size 4.
                            dataListRoot.setAttribute("size", String.valueOf(allCount));
                            XulLog.i(TAG,"allCount------" + allCount);
                            ctx.deliverResult(callback, clause, topDataRoot);
                        }catch (Exception e){
                            e.printStackTrace();
                            clause.setError(-1, "response data is null");
                            ctx.deliverError(callback, clause);
                        }
                        return 0;
                    }
                });

                // Returns true as soon as the request is handed to the HTTP stack; the outcome
                // arrives later through the callback.
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Appends one item under dataListRoot for each entry of itemList that has a video_info child,
     * and returns how many it appended, 0 for a null list.
     */
    private int parsePoint(XulDataNode dataListRoot, XulDataNode itemList){
        int allCount = 0;
        if(itemList != null){
            // Walks from the first child named i through its following siblings via getNext;
            // entries without video_info are skipped and not counted.
            XulDataNode videoNode = itemList.getChildNode("i");

            while (videoNode != null) {
                XulLog.i(TAG,videoNode.getName());
                XulDataNode videoInfo = videoNode.getChildNode("video_info");
                if (videoInfo != null) {
                    XulDataNode itemNode = dataListRoot.appendChild("item");

                    String programId = videoInfo.getChildNodeValue("nns_id");
                    String smsSummary = videoInfo.getAttributeValue("nns_summary");
                    String assetsName = videoInfo.getChildNodeValue("nns_name");

                    itemNode.appendChild("name", assetsName);
                    itemNode.appendChild("desc", smsSummary);

                    // Unlike the other fields, the category id comes from the outer entry node's
                    // nns_assists_id and nns_category_id, not from video_info.
                    itemNode.appendChild("categoryId", DataModelUtils.buildCategoryId(videoNode.getChildNodeValue("nns_assists_id"), videoNode.getChildNodeValue("nns_category_id")));

                    XulDataNode arg_list = itemNode.appendChild("arg_list");
                    arg_list.appendChild("video_new_index", videoInfo.getChildNodeValue("nns_new_index"));
                    arg_list.appendChild("video_all_index", videoInfo.getChildNodeValue("nns_all_index"));

                    XulDataNode tagListNode = itemNode.appendChild("tag");
                    String sortTag = videoInfo.getChildNodeValue("nns_kind");
                    String director = videoInfo.getChildNodeValue("nns_director");
                    String actor = videoInfo.getChildNodeValue("nns_actor");
                    DataModelUtils.addNotEmptyTag(tagListNode, null, "sort", sortTag);
                    DataModelUtils.addNotEmptyTag(tagListNode, null, "director", director);
                    DataModelUtils.addNotEmptyTag(tagListNode, null, "actor", actor);

                    String nns_image_v = videoInfo.getChildNodeValue("nns_image_v");
                    String nns_image_h = videoInfo.getChildNodeValue("nns_image_h");
                    String nns_image_s = videoInfo.getChildNodeValue("nns_image_s");

                    XulDataNode posterNode = itemNode.appendChild("posters");
                    // The main poster is the first non-empty of vertical, horizontal and small;
                    // with no vertical image and a horizontal one set, main repeats the horizontal
                    // URL.
                    String main = DataModelUtils.selectFirstNotEmptyString(nns_image_v, nns_image_h, nns_image_s);
                    DataModelUtils.imageListAddItem(posterNode, main, "main");
                    DataModelUtils.imageListAddItem(posterNode, nns_image_v, "vertical");
                    DataModelUtils.imageListAddItem(posterNode, nns_image_h, "horizontal");
                    DataModelUtils.imageListAddItem(posterNode, nns_image_s, "small");

                    String mark_img = videoInfo.getChildNodeValue("nns_mark_img");
                    String mark_img_1 = videoInfo.getChildNodeValue("corner_mark_img_1");
                    String mark_img_2 = videoInfo.getChildNodeValue("corner_mark_img_2");
                    String mark_img_3 = videoInfo.getChildNodeValue("corner_mark_img_3");
                    String mark_img_4 = videoInfo.getChildNodeValue("corner_mark_img_4");
                    DataModelUtils.imageListAddItem(posterNode, mark_img, "corner-mark");
                    DataModelUtils.imageListAddItem(posterNode, mark_img_1, "corner-mark-tl");
                    DataModelUtils.imageListAddItem(posterNode, mark_img_2, "corner-mark-tr");
                    DataModelUtils.imageListAddItem(posterNode, mark_img_3, "corner-mark-bl");
                    DataModelUtils.imageListAddItem(posterNode, mark_img_4, "corner-mark-br");

                    // Set after every poster and corner mark has been added, so size is the number
                    // of children posterNode ends up with.
                    posterNode.setAttribute("size", posterNode.size());

                    String view_type = videoInfo.getChildNodeValue("nns_view_type");
                    String video_type = videoInfo.getChildNodeValue("nns_video_type");
                    XulLog.i(TAG,"---- video type ----" + video_type);

                    itemNode.appendChild("view_type", view_type);
                    itemNode.appendChild("video_type", video_type);
                    // An entry with any video_type gets asset type vod; without one, null is
                    // passed to buildMediaId.
                    String asset_type = video_type==null?null:"vod";
                    itemNode.appendChild("id", DataModelUtils.buildMediaId(programId, asset_type));
                    XulLog.i(TAG,"---- video id ----" + programId);
                    XulLog.i(TAG,"---- name ----" + assetsName);
                    // Counted only after the item is fully built, so the returned count matches
                    // the items appended.
                    allCount ++;
                }
                videoNode = videoNode.getNext();
            }
        }
        return allCount;
    }
}
