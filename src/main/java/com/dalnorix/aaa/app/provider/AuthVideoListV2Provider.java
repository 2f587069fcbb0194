/*
 * Data provider registered under `DP_AUTH_VIDEO_LIST` that answers every clause the same way. It
 * builds an operation whose `exec` sends the `n51_a_13` HTTP request, using the asset and category
 * ids parsed from the clause's `DK_CAT` condition. When the response arrives, the callback
 * receives either the parsed response node or an error.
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

public class AuthVideoListV2Provider extends TestProvider {
    public static final String TARGET_NAME = DP_AUTH_VIDEO_LIST;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new AuthVideoListV2Provider());
    }

    @Override
    public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // Verb and other conditions are not inspected; every clause reaching this provider becomes
        // the same auth query.
        return doQueryAuthInfo(ctx, clauseInfo);
    }

    private XulDataOperation doQueryAuthInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            // These fields are initialised when the anonymous operation is built, that is during
            // `execClause`, so the clause and parsed category id are fixed before `exec` runs.
            public XulDataService.Clause clause = clauseInfo.getClause();
            String categoryId = clauseInfo.getConditionValue(DK_CAT);
            DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(categoryId);

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The request goes out asynchronously; the callback is completed later from
                // `onResult`, not from `exec` itself.
                XulHttpStack.XulHttpTask xulHttpTask = XulHttpStack.newTask("n51_a_13");
                xulHttpTask.addQuery("nns_assets_id", categoryIdObj.assetId);
                xulHttpTask.addQuery("nns_category_id", categoryIdObj.categoryId);
                xulHttpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            // The parsed response is delivered unchanged. A parse failure is delivered
                            // as an error.
                            XulDataNode dataNode = XulDataNode.build(response.data);
                            ctx.deliverResult(callback, clause, dataNode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error uses code -1 and names the request in its message; it is
                            // set on the clause before `deliverError` so the callback sees it.
                            clause.setError(-1, "n51_a_13 failed");
                            ctx.deliverError(callback, clause);
                        }
                        return 0;
                    }
                });
                // True is returned as soon as the request is queued, before any response, so it
                // signals only that the operation started.
                return true;
            }
        };
        return dataOperation;
    }

}
