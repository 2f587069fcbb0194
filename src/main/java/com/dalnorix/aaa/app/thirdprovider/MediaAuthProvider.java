/*
 * Runs a media authorization for a caller and blocks until the answer is ready. mediaAuth rejects
 * empty or non-JSON input with the -101 parameter error; otherwise it hands the parsed JSON to
 * CPMediaAuthHelper and waits in lockThread. The listener turns the result node into JSON with
 * nodeToJson and releases the caller, and a timeout yields the 101300607 result instead.
 */
package com.dalnorix.aaa.app.thirdprovider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.helper.CPMediaAuthHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MediaAuth 鉴权接口类
 */
public class MediaAuthProvider extends BaseProvider {
    private String authInfo = "";

    public MediaAuthProvider() {
    }

    public String mediaAuth(String info) {
        XulLog.d(TAG, "authInfo:" + info);
        this.authInfo = info;
        if (TextUtils.isEmpty(this.authInfo)) {
            result = createErrParamResult();
            return result;
        }

        JSONObject authInfoJson = null;
        try {
            authInfoJson = new JSONObject(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (authInfoJson == null) {
            result = createErrParamResult();
            return result;
        }

        CPMediaAuthHelper helper = new CPMediaAuthHelper(authInfoJson);
        XulLog.i(TAG, "trace-- mediaAuth() info ----> " + info);
        helper.auth(new CPMediaAuthHelper.CPMediaAuthListener() {
            @Override
            public void onResult(XulDataNode resultNode) {
                XulLog.i(TAG, "trace-- mediaAuth() onResult  鉴权结果返回:  resultNode -- " + resultNode);
                XulLog.d(TAG, "鉴权结果返回:" + resultNode);
                createResult(resultNode);
            }
        });

        lockThread();

        XulLog.i(TAG, "trace-- mediaAuth() onResult  鉴权结果返回给调用方 -- ");
        return result;
    }

    /**
     * 将鉴权结果节点转为 JSON 作为返回值
     */
    private void createResult(XulDataNode resultNode) {
        // A null node leaves result as it was, the -999 default or an earlier answer, but the
        // caller is still released.
        if (resultNode != null) {
            try {
                JSONObject jsonObject = nodeToJson(resultNode);
                result = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        notifyUnlock();
    }

    /**
     * Each child becomes a key: a leaf gives its value, and a node with children gives an array
     * holding one object per child, built by recursing into that child's own children. For
     * example, a child list with two items each holding id=1 gives
     * {"list":[{"id":"1"},{"id":"1"}]}. Repeated names keep the last value.
     */
    private JSONObject nodeToJson(XulDataNode resultNode) {
        JSONObject resultJson = new JSONObject();
        try {
            for (XulDataNode node = resultNode.getFirstChild(); node != null; node = node.getNext()) {
                if (node.size() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    for (XulDataNode childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNext()) {
                        JSONObject jsonObject = nodeToJson(childNode);
                        jsonArray.put(jsonObject);
                    }
                    resultJson.put(node.getName(), jsonArray);
                } else {
                    resultJson.put(node.getName(), node.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    @Override
    protected void createLockOutResult() {
        JSONObject resultJson = new JSONObject();
        try {
            // The state is stored as a string here. If authInfo has no cp_id, get throws and the
            // result is written with state and reason but no cp_id.
            resultJson.put(RESULT_STATE, "101300607");
            resultJson.put(RESULT_REASON, ApplicationException.getErrorInfo("101300607"));
            //获取cp_id
            JSONObject jsonObject = new JSONObject(authInfo);
            resultJson.put(RESULT_CP_ID, jsonObject.get(RESULT_CP_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulLog.d(TAG, "lock out result:" + resultJson);
        result = resultJson.toString();
        super.createLockOutResult();
    }
}
