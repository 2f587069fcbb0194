/*
 * Runs an authentication request for a caller and blocks the calling thread until a JSON answer is
 * ready. auth() stores the caller's JSON and posts a task to the main looper 10 ms later; that
 * task runs a startup query with restart set. On a result, the request either succeeds at once or,
 * when AppFunction.FUNCTION_SEC_AUTH is on, runs a second user-info query through securityAuth().
 * Each outcome ends in createResult or createErrorResult, which write result and release the
 * waiter, or in createLockOutResult when the 15 s wait expires. authInfo, state and reason are
 * shared between the caller thread and these callbacks.
 */
package com.dalnorix.aaa.app.thirdprovider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.utils.GeneralUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 鉴权接口类
 */
public class AuthProvider extends BaseProvider {
    //SDK 鉴权接口
    //鉴权参数
    private String authInfo = "";
    //鉴权状态
    private int state;
    //鉴权信息描述
    private String reason;
    //开始鉴权
    private volatile boolean start = false;

    public AuthProvider() {
    }

    /**
     * Must be called off the main thread: the query task is posted to the main looper, so blocking
     * that looper in lockThread keeps the task from running until the wait times out. Returns the
     * JSON written by the result method that ran, or the BaseProvider default when none did.
     */
    public String auth(String authInfo) {
        XulLog.d(TAG, "authInfo:" + authInfo);
        this.authInfo = authInfo;
        // Set before the task is posted so that a callback which finishes early can clear it and
        // let the check below skip the wait.
        start = true;
        App.getAppInstance().postDelayToMainLooper(new Runnable() {
            @Override
            public void run() {
                XulDataService.obtainDataService()
                        .query(TestProvider.DP_STARTUP)
                        .where("restart").is("true")
                        .exec(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
                                XulLog.d(TAG, "FUNCTION_SEC_AUTH" + AppFunction.FUNCTION_SEC_AUTH);
                                // With security auth on, the answer comes from securityAuth's own
                                // callbacks; otherwise the startup result alone counts as success
                                // with state 0.
                                if (AppFunction.FUNCTION_SEC_AUTH) {
                                    securityAuth();
                                } else {
                                    state = 0;
                                    reason = "成功";
                                    createResult();
                                }
                            }

                            @Override
                            public void onError(XulDataService.Clause clause, int status) {
                                createErrorResult(clause);
                            }
                        });
            }
        }, 10);
        XulLog.d(TAG, "start:" + start);
        // A false start means a result method has already run and result is final, so there is
        // nothing to wait for.
        if (start) {
            lockThread();
        }
        return result;
    }

    /**
     * 进行安全认证请求调用
     */
    private void securityAuth() {
        XulLog.d(TAG, "securityAuth");
        // cpId stays empty when authInfo is not valid JSON or lacks cp_id, and the query is still
        // sent.
        String cpId = "";
        try {
            JSONObject authJson = new JSONObject(authInfo);
            cpId = authJson.optString(RESULT_CP_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        XulDataService.obtainDataService()
                .query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SEC_AUTH)
                .where(TestProvider.DK_NNS_TYPE).is("cp,area_code")
                .where(TestProvider.DK_CP_ID).is(cpId)
                .where(TestProvider.DK_AREA_CODE).is(AppVersion.getAreaCode())
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
                        // A null node calls neither result method, so the caller stays blocked
                        // until the timeout and receives the lock-out result.
                        if (result == null) {
                            XulLog.d(TAG, "null == data");
                        } else {
                            // This local string shadows the int field. Only "300000" counts as
                            // success; any other value, null included, is passed on as the clause
                            // message with error -1, so createErrorResult can read it as the code,
                            // e.g. "300201" becomes errCode 300201.
                            String state = result.getChildNodeValue("state");
                            reason = result.getChildNodeValue("reason");
                            if (!TextUtils.equals("300000", state)) {
                                clause.setError(-1, state);
                                createErrorResult(clause);
                            } else {
                                AuthProvider.this.state = 0;
                                createResult();
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        XulLog.d(TAG, "securityAuth onError");
                        String message = clause.getMessage();
                        // A message already set on the clause is kept; only an empty one is
                        // replaced by code -1 with a fixed failure reason.
                        if (TextUtils.isEmpty(message)) {
                            clause.setError(-1, "-1");
                            reason = "安全认证接口访问失败";
                        }
                        createErrorResult(clause);
                    }
                });
    }

    /**
     * 鉴权成功返回 {"state", "reason", "cp_id", "webtoken", "user_id", "device_id", "epg_host", "tag", "version", "area_code"}
     */
    private void createResult() {
        // Builds the success JSON from the fields and lookups: cp_id from authInfo (left out if
        // authInfo is not JSON), webtoken and user_id only when cached user info exists, an empty
        // epg_host and the fixed tag "26".
        XulLog.d(TAG, "createResult");
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put(RESULT_STATE, state);
            resultJson.put(RESULT_REASON, reason);
            //获取cp_id
            try {
                JSONObject authJson = new JSONObject(authInfo);
                resultJson.put(RESULT_CP_ID, authJson.optString(RESULT_CP_ID));
            } catch (Exception e) {
                e.printStackTrace();
            }
            XulDataNode node = ProviderCacheManager.loadUserInfo();
            if (node != null) {
                resultJson.put(RESULT_WEBTOKEN, node.getChildNodeValue("web_token"));
                resultJson.put(RESULT_USER_ID, node.getChildNodeValue("id"));
            }
            resultJson.put(RESULT_DEVICE_ID, DeviceInfo.getDeviceId());
            resultJson.put(RESULT_EPG_HOST, "");
            resultJson.put(RESULT_TAG, "26");
            resultJson.put(RESULT_VERSION, AppVersion.getVersion());
            resultJson.put(RESULT_AREA_CODE, AppVersion.getAreaCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulLog.d(TAG, "result:" + resultJson);
        // result is written before notifyUnlock so the woken caller returns the finished JSON;
        // clearing start lets auth() skip the wait if this ran before it got there.
        result = resultJson.toString();

        start = false;
        notifyUnlock();
    }

    /**
     * 创建鉴权失败的返回值结果
     */
    private void createErrorResult(XulDataService.Clause clause) {
        JSONObject resultJson = new JSONObject();
        boolean showErrorDialog = true;
        int errCode = -1;
        String err = "";
        try {
            // The code comes from the clause error when it is not -1, else from a numeric message,
            // and otherwise stays -1. No network, or a code of 0, replaces it with 101200404.
            if (clause.getError() != -1) {
                errCode = clause.getError();
            } else if (GeneralUtils.isNumeric(clause.getMessage())) {
                errCode = XulUtils.tryParseInt(clause.getMessage());
            }
            if (!NetTools.isConnected() || errCode == 0) {
                XulLog.d(TAG, "error disconnect");
                errCode = XulUtils.tryParseInt("101200404");
            }
            resultJson.put(BaseProvider.RESULT_STATE, errCode);
            err = ApplicationException.getErrorInfo(String.valueOf(errCode));
            // getErrorInfo returning the code itself means no text is mapped, so the reason falls
            // back to the stored reason when the message is numeric, as in the securityAuth case,
            // or to the message itself.
            if (TextUtils.equals(err, String.valueOf(errCode))) {
                if (GeneralUtils.isNumeric(clause.getMessage())) {
                    err = reason;
                } else {
                    err = clause.getMessage();
                }
            }
            //为内蒙古单独定制的返回值
            if (AppVersion.isNeiMengGu()) {
                // These overrides replace the mapped text for three codes only.
                switch (errCode) {
                    default:
                        break;
                    case 300201:
                        err = "您未开通互动业务，请联系当地营业厅";
                        break;
                    case 300301:
                        err = "您未开通互动业务，请联系当地营业厅";
                        break;
                    case 300207:
                        err = "授权已到期";
                        break;
                }
            }
            resultJson.put(BaseProvider.RESULT_REASON, err);

            try {
                JSONObject authJson = new JSONObject(authInfo);
                resultJson.put(BaseProvider.RESULT_CP_ID, authJson.optString(RESULT_CP_ID));
                // The dialog stays on when authInfo cannot be parsed; a parsed authInfo turns it
                // off unless show_error_dialog is "1".
                showErrorDialog = "1".equals(authJson.optString("show_error_dialog"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        XulLog.d(TAG, "error result:" + resultJson);
        result = resultJson.toString();

        start = false;
        notifyUnlock();

        // The page opens only after the waiter is released, so the caller gets its answer without
        // waiting on the UI.
        if (showErrorDialog) {
            showErrorDialog(String.valueOf(errCode), err);
        }
    }

    @Override
    protected void createLockOutResult() {
        // Called by lockThread on the caller's own thread after the wait expires, so it sets
        // result without notifying. It reports the fixed code 101300206 with its mapped text and
        // the same cp_id and dialog rules as the error path, but the dialog gets an empty message.
        JSONObject resultJson = new JSONObject();
        boolean showErrorDialog = true;
        try {
            resultJson.put(BaseProvider.RESULT_STATE, Integer.valueOf("101300206"));
            resultJson.put(BaseProvider.RESULT_REASON, ApplicationException.getErrorInfo("101300206"));
            try {
                JSONObject authJson = new JSONObject(authInfo);
                resultJson.put(BaseProvider.RESULT_CP_ID, authJson.optString(RESULT_CP_ID));
                showErrorDialog = "1".equals(authJson.optString("show_error_dialog"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        XulLog.d(TAG, "lock out result:" + resultJson);
        result = resultJson.toString();

        start = false;

        if (showErrorDialog) {
            showErrorDialog("101300206", "");
        }

        super.createLockOutResult();
    }

    /**
     * Packs the code and message into a root node as exceptionId and exceptionMsg and opens
     * page_auth_error with it.
     */
    protected void showErrorDialog(String errCode, String reason) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("root");
        dataNode.appendChild("exceptionId", errCode);
        dataNode.appendChild("exceptionMsg", reason);
        UiManager.openUiPage("page_auth_error", dataNode);
    }
}
