/*
 * Serves feedback opinions. For a query whose action is the get-feedback value, the operation
 * fetches them over HTTP. It delivers an "opinions" node with one "item" per entry, holding that
 * entry's content as "opinion". Other queries go to the parent provider.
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

public class FeedbackProvider extends TestProvider {
    /**
     * Private, unlike the other providers' target names, so only register uses it.
     */
    private static final String TARGET_NAME = DP_FEEDBACK;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new FeedbackProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions action = clauseInfo.getCondition(DK_ACTION);
        if (action != null) {
            if (action.test(DKV_ACT_GET_FEEDBACK)) {
                return getFeedbackContent(ctx, clauseInfo);
            }
        }

        // Also reached when the action condition is missing.
        return super.execQueryClause(ctx, clauseInfo);
    }

    private XulDataOperation getFeedbackContent(final XulDataServiceContext ctx,
                                                final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // Taken at exec time and captured by the response handler.
                final XulDataService.Clause clause = clauseInfo.getClause();
                // No query parameters; the task name alone selects the request.
                XulHttpStack.newTask("n23_a_2")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // Replaced by a fresh empty node in the catch, so items added
                                // before a failure are dropped.
                                XulDataNode all = XulDataNode.obtainDataNode("opinions");
                                try {
                                    XulDataNode dataNode = XulDataNode.build(response.data);

                                    // Starts from the node found by these names and follows
                                    // getNext until null, so every following sibling is read as an
                                    // opinion.
                                    XulDataNode data = dataNode.getChildNode("item", "i");
                                    while (data != null) {

                                        XulDataNode opinion = XulDataNode.obtainDataNode("item");
                                        all.appendChild(opinion);
                                        opinion.appendChild("opinion", data.getChildNodeValue("content"));

                                        data = data.getNext();
                                    }
                                } catch (Exception e) {
                                    // Any exception, including one from parsing a missing body, is
                                    // printed. An empty "opinions" node is delivered to the
                                    // callback in that case.
                                    e.printStackTrace();
                                    all = XulDataNode.obtainDataNode("opinions");
                                }
                                // Delivered in every case, so this query never reports an error to
                                // its caller.
                                ctx.deliverResult(callback, clause, all);
                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }
}
