/*
 * Collects device and user information for a caller. getInfo starts CPUserInfoHelper.auth and
 * blocks in lockThread; the listener builds the JSON in createResult and releases the caller.
 * createLockOutResult is not overridden here, so after a 15 s timeout the caller gets the
 * BaseProvider default result.
 */
package com.dalnorix.aaa.app.thirdprovider;

import android.os.Build;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.helper.CPUserInfoHelper;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基本信息接口
 */
public class InfoProvider extends BaseProvider {

    public String getInfo(String info) {
        CPUserInfoHelper helper = new CPUserInfoHelper();
        helper.auth(new CPUserInfoHelper.CPUserInfoListener() {
            @Override
            public void onResult(XulDataNode resultNode) {
                XulLog.d(TAG, "鉴权结果返回:" + resultNode);
                createResult(resultNode);
            }
        });
        lockThread();
        return result;
    }

    /**
     * @param resultNode 返回结果
     */
    private void createResult(XulDataNode resultNode) {
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put(RESULT_STATE, 0);
            resultJson.put(RESULT_REASON, "成功");
            resultJson.put(RESULT_DEVICE_ID, DeviceInfo.getDeviceId());
            String userId = "";
            // user_id is empty without a smart card id; with one it is the card id, replaced by
            // the cached user's id, or "" when that has none, whenever cached user info exists.
            if (!TextUtils.isEmpty(DeviceInfo.getSmartCardId())) {
                userId = DeviceInfo.getSmartCardId();
                if (ProviderCacheManager.loadUserInfo() != null) {
                    XulDataNode node = ProviderCacheManager.loadUserInfo();
                    if (node != null) {
                        userId = node.getChildNodeValue("id", "");
                    }
                }
            }
            resultJson.put(RESULT_USER_ID, userId);
            resultJson.put(RESULT_NETWORK_STATUS, NetTools.getNetState(App.getAppContext()).getValue());
            resultJson.put(RESULT_APK_VERSION, AppVersion.getVersion());
            resultJson.put(RESULT_SYSTEM_VERSION, android.os.Build.VERSION.RELEASE);
            resultJson.put(RESULT_MODEL, Build.MODEL);
            resultJson.put(RESULT_LICENCE, "");
            resultJson.put(RESULT_AREA_CODE, AppVersion.getAreaCode());
            // Only this field comes from the helper's result node; the rest come from device,
            // network, version and cache lookups.
            resultJson.put(RESULT_AREA_EXT_FULL_CODE, resultNode.getChildNodeValue("area_ext_full_code"));

            String bossUserId = "";
            if (ProviderCacheManager.loadUserInfo() != null) {
                XulDataNode node = ProviderCacheManager.loadUserInfo();
                if (node != null) {
                    bossUserId = node.getChildNodeValue("boss_user_id", "");
                    // user_balance appears only with cached user info, while boss_user_id is
                    // always present and empty otherwise.
                    resultJson.put(RESULT_USER_BALANCE, node.getChildNodeValue("money", ""));
                }
            }
            resultJson.put(RESULT_BOSS_USER_ID, bossUserId);
            result = resultJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, which leaves result unchanged, so the caller is still
        // released.
        notifyUnlock();
    }
}
