/*
 * Serves two sign-in queries by calling a remote interface over HTTP and turning its reply into a
 * small "result" node. execQueryClause picks the request from the clause's action condition and
 * returns a deferred operation. When that operation runs, it reads the integral type id condition,
 * sends a GET task with it, and returns at once. The response handler later delivers either the
 * result node or an error through the service context, using the clause held by the same clause
 * info.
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

public class SignInProvider extends TestProvider {
    public static final String TARGET_NAME = DP_SIGN_IN;

    /**
     * Registers one shared instance with the data service under the sign-in provider name. This
     * must run before clauses that target that name can be served.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new SignInProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // The action condition decides which request is made: the sign-in action is tested first,
        // then the sign-in record action.
        XulClauseInfo.Conditions conditionsAction = clauseInfo.getCondition(DK_ACTION);
        if (conditionsAction != null) {
            if (conditionsAction.test(DKV_ACT_SIGN_IN)) {
                return signIn(ctx,clauseInfo);
            }else if(conditionsAction.test(DKV_ACT_SIGN_IN_RECORD)){
                return getSignInRecord(ctx,clauseInfo);
            }
        }
        // No operation is built when the action condition is absent or matches neither action.
        return null;
    }

    private XulDataOperation signIn(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // Read when exec runs rather than when the operation is created, and passed to the
                // query as is.
                String integralTypeId = clauseInfo.getConditionValue(DK_INTEGRAL_TYPE_ID);
                XulHttpStack.newTask("n217_a_42")
                        //签到接口
                        .addQuery("nns_func", "scaaa_user_sign")
                            //积分类型Id
                        .addQuery("nns_integral_type_id", integralTypeId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                XulDataService.Clause clause = clauseInfo.getClause();
                                // Any status other than 200, or a reply without a body, is
                                // delivered as an error with no result node.
                                if (response.code != 200 || response.data == null) {
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.obtainDataNode("result");
                                        // The reply is parsed with build here, while the record
                                        // query parses its reply with buildFromJson.
                                        XulDataNode epg = XulDataNode.build(response.data);
                                        if (epg != null) {
                                            XulDataNode xulResult = epg.getChildNode("result");
                                            // state and reason are child node values of the
                                            // reply's result node. If that node or the data node
                                            // is missing, the exception is caught below and an
                                            // error is delivered instead.
                                            String state = xulResult.getChildNodeValue("state");
                                            String reason = xulResult.getChildNodeValue("reason");
                                            // The delivered node carries exactly three values:
                                            // state, reason, and user_integral from the data node.
                                            String user_integral = epg.getChildNode("data").getChildNodeValue("user_integral");
                                            result.appendChild("state", state);
                                            result.appendChild("reason", reason);
                                            result.appendChild("user_integral", user_integral);
                                            ctx.deliverResult(callback, clause, result);
                                        }
                                    } catch (Exception e) {
                                        ctx.deliverError(callback, clause);
                                        e.printStackTrace();
                                    }
                                }
                                return 0;
                            }
                        });
                // Returns as soon as the request is queued; the outcome reaches the callback only
                // from onResult.
                return true;
            }
        };
    }

    /**
     * Uses the same request shape and error handling as signIn, but asks for the user's sign-in
     * list and reduces it to a count.
     */
    private XulDataOperation getSignInRecord(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                String integralTypeId = clauseInfo.getConditionValue(DK_INTEGRAL_TYPE_ID);
                XulHttpStack.newTask("n217_a_43")
                        //签到接口
                        .addQuery("nns_func", "scaaa_get_user_sign_list")
                        //积分类型Id
                        .addQuery("nns_integral_type_id", integralTypeId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                XulDataService.Clause clause = clauseInfo.getClause();
                                if (response.code != 200 || response.data == null) {
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.obtainDataNode("result");
                                        XulDataNode epg = XulDataNode.buildFromJson(response.data);
                                        if (epg != null) {
                                            XulDataNode xulResult = epg.getChildNode("result");
                                            // Unlike the sign-in reply, state here is read as an
                                            // attribute of the result node, not as a child value.
                                            String state = xulResult.getAttributeValue("state");
                                            // The number of children under data is used as the
                                            // count of sign-in days, so a data node with 5 entries
                                            // yields 5.
                                            int date = epg.getChildNode("data").size();
                                            String signe = "累计签到    <font color=\"#FFE765\"><big><big><big><big>  %s </big></big></big></big></font>  天";
                                            result.appendChild("state",state);
                                            // Only state and this display string are delivered.
                                            // With 5 entries, the string holds the total sign-in
                                            // label, then 5 wrapped in the font markup, then the
                                            // day unit.
                                            result.appendChild("signed_count",String.format(signe,String.valueOf(date)));
                                            ctx.deliverResult(callback, clause, result);
                                        }
                                    } catch (Exception e) {
                                        ctx.deliverError(callback, clause);
                                        e.printStackTrace();
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
    }
}
