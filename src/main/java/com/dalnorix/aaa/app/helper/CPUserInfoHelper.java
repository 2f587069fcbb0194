/*
 * Runs a two-step check and reports one result node to a listener: a startup query with
 * restart=true, then a user-info sync query. If the app is not yet created, the chain waits for
 * App's init callback. Each callback of either query builds a "result" node with state and reason
 * and passes it to notifyResult, except the startup success callback, which moves on to the
 * user-info query. On errors state is the error code and reason the clause message; a non-null
 * user-info reply also adds area_ext_full_code. The startup reply's content is ignored; only
 * success or error decides the next step.
 */
package com.dalnorix.aaa.app.helper;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class CPUserInfoHelper {
    private static final String TAG = "CPUserInfoHelper";
    /**
     * Child names of the result node given to the listener; the same names are read from the
     * user-info reply.
     */
    public static final String RESULT_STATE = "state";
    public static final String RESULT_REASON = "reason";
    /**
     * Each auth call overwrites this, so any result still pending goes to the latest listener.
     */
    private CPUserInfoListener authListener;

    public void auth(CPUserInfoListener listener) {
        authListener = listener;
        // When the app is not yet created, the check is deferred to App's init callback.
        if (App.isAppCreated) {
            checkStartUp();
        } else {
            App.setAppInitListener(new App.AppInitListener() {
                @Override
                public void onCreated() {
                    checkStartUp();
                }
            });
        }
    }

    private void checkStartUp() {
        XulDataService ds = XulDataService.obtainDataService();
        // Any successful reply, whatever it holds, moves on to the user-info step.
        ds.query(TestProvider.DP_STARTUP)
                .where("restart").is("true")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int result, XulDataNode node) {

                        getUserInfo();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        // The error code becomes the state and the clause message the reason.
                        XulLog.d(TAG, "clause:" + clause.getMessage() + " code:" + errorCode);
                        XulDataNode resultNode = XulDataNode.obtainDataNode("result");
                        resultNode.appendChild(RESULT_STATE, String.valueOf(errorCode));
                        resultNode.appendChild(RESULT_REASON, clause.getMessage());
                        notifyResult(resultNode);
                    }
                });
    }

    private void getUserInfo() {
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int result, XulDataNode node) {
                        XulLog.d(TAG, "getUserInfo data " + node);
                        if (node == null) {
                            XulDataNode resultNode = XulDataNode.obtainDataNode("result");
                            // A null reply is reported as state 101300203 with a fixed failure
                            // reason.
                            resultNode.appendChild(RESULT_STATE, "101300203");
                            resultNode.appendChild(RESULT_REASON, "获取用户信息失败");
                            notifyResult(resultNode);
                        } else {
                            // The top-level state and reason read here are used when no userinfo
                            // node came back.
                            String state = node.getChildNodeValue(RESULT_STATE, "");
                            String reason = node.getChildNodeValue(RESULT_REASON, "");
                            XulDataNode userNode = node.getChildNode("userinfo");
                            XulDataNode resultNode = XulDataNode.obtainDataNode("result");
                            // area_ext_full_code is always present. When no userinfo node came
                            // back, it stays empty and the top-level state and reason are reported.
                            XulDataNode areaCodeNode = resultNode.appendChild("area_ext_full_code");
                            if (userNode != null) {
                                // When a userinfo node exists, its own state, reason and full_code
                                // are used instead of the top-level values.
                                resultNode.appendChild(RESULT_STATE, userNode.getChildNodeValue("state"));
                                resultNode.appendChild(RESULT_REASON, userNode.getChildNodeValue("reason"));
                                areaCodeNode.setValue(userNode.getChildNodeValue("full_code"));
                            } else {
                                resultNode.appendChild(RESULT_STATE, state);
                                resultNode.appendChild(RESULT_REASON, reason);
                            }
                            notifyResult(resultNode);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        XulLog.d(TAG, "getUserInfo error");
                        XulDataNode resultNode = XulDataNode.obtainDataNode("result");
                        resultNode.appendChild(RESULT_STATE, String.valueOf(errorCode));
                        resultNode.appendChild(RESULT_REASON, clause.getMessage());
                        notifyResult(resultNode);
                        // Unlike the startup error path, this one also calls the base onError
                        // after notifying.
                        super.onError(clause, errorCode);
                    }
                });
    }

    /**
     * With no listener set, the result is dropped.
     */
    private void notifyResult(XulDataNode node) {
        if (authListener != null) {
            authListener.onResult(node);
        }
    }


    /**
     * Receives the result node built above, which is the only output of auth.
     */
    public interface CPUserInfoListener {
        void onResult(XulDataNode node);
    }
}
