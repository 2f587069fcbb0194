/*
 * Fills in an outgoing OTT API request before it is sent. doRequest looks up the API id, taken
 * from the initial request's path, in both OttApiMap and OttApi, and only when both know it does
 * it build a completed copy and swap it into the context. completeRequest first rewrites the
 * target address from the ApiInfo. It then appends query parameters in a fixed order: persisted
 * public params, the API's own fixed pairs, device and version data, defaults for user agent, area
 * code and user id, and last the process-wide commonData kept by addCommonData and
 * removeCommonData.
 */
package com.dalnorix.aaa.app.ottapi;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OttApiRequestCompensator extends XulHttpFilter {
    private final static String TAG = OttApiRequestCompensator.class.getSimpleName();

    @Override
    public String name() {
        return "OTT request compensator";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
        String apiId = ctx.getInitialRequest().path;
        OttApiMap.ApiDefinition apiDef = OttApiMap.getApiDefinition(apiId);
        if (apiDef != null) {
            OttApi.ApiInfo apiInfo = OttApi.getApiInfo(apiId);
            if (apiInfo != null) {

                // All changes are made on the request from makeClone and reach the context only
                // through replaceRequest below.
                XulHttpRequest req = request.makeClone();

                completeRequest(apiInfo, req);

                if (!TextUtils.isEmpty(apiDef.outputType)) {
                    req.addQueryString("nns_output_type", apiDef.outputType);
                }
                // A failing checker is only logged and the request is still replaced, so a checker
                // exception cannot block the call.
                if (apiDef.apiChecker != null) {
                    try {
                        apiDef.apiChecker.doCheck(req);
                    } catch (Exception e) {
                        XulLog.e(TAG, e);
                    }
                }
                ctx.replaceRequest(req);
            }
        }

        return 0;
    }

    protected static void completeRequest(OttApi.ApiInfo apiInfo, XulHttpRequest request) {
        // This is read before the path is overwritten with apiInfo.path below, so the check sees
        // the incoming path and not the resolved one.
        boolean vendorSpecialApi = "n41_a_4".equals(request.path);
        request.schema = apiInfo.schema;
        request.host = apiInfo.host;
        request.port = apiInfo.port;
        request.path = apiInfo.path;
        Map<String, String> map = ProviderCacheManager.loadPersistentMap("pub_params");
        if (map != null && map.keySet() != null) {
            //获取AB测试结束时间，如果小于当前时间说明该AB测试已过期了，就不应该在http的query string中添加该测试数据
            String abTestEndTime = map.get("nns_ab_test_end_time");
            long currentTime = XulTime.currentTimeMillis();
            // The stored end time is read as seconds and scaled to milliseconds to compare with
            // XulTime; for example 1700000000 becomes 1700000000000 ms. A/B keys are kept only
            // while that value is later than now, so an end time that parses to 0 always drops
            // them.
            long endTime = XulUtils.tryParseLong(abTestEndTime, 0) * 1000L;
            boolean removeABInfo = (endTime > currentTime) ? false : true;

            //判断map中是否包含ab test的参数，如果有并且需要移除，就不添加
            Set<?> set = map.keySet();
            for (Object key : set) {
                // Entries whose key or value is not a String are skipped rather than cast.
                if (!(key instanceof String) || !(map.get(key) instanceof String)) {
                    continue;
                }
                // Once the test has expired, every key containing "ab_test" is dropped, the
                // end-time key included.
                if (removeABInfo && ((String) key).contains("ab_test")) {
                    continue;
                }
                //定制N41_A_4的nns_buss_id，不使用该值
                if (vendorSpecialApi && "nns_buss_id".equals(key)) {
                    continue;
                }
                request.addQueryString((String) key, map.get(key));
            }
        }
        if (apiInfo.queryStr != null) {
            for (Pair<String, String> pair : apiInfo.queryStr) {
                request.addQueryString(pair.first, pair.second);
            }
        }
        request.addQueryString("nns_mac", DeviceInfo.getMac())
                .addQueryString("nns_mac_id", DeviceInfo.getMac())
                .addQueryString("nns_version", AppVersion.getVersion());

        // The user agent default applies when the value is missing or empty.
        String userAgent = request.getQueryString("nns_user_agent");
        if (TextUtils.isEmpty(userAgent)) {
            request.addQueryString("nns_user_agent", "nn_player/std/1.0.0");
        }

        String areaCode = AppVersion.getAreaCode();
        if (areaCode != null && !"".equals(areaCode)) {
            request.addQueryString("nns_area_code", areaCode);
        }

        // The user id default applies only when getQueryString returns null, so an empty
        // nns_user_id is kept as it is.
        String userId = request.getQueryString("nns_user_id");
        if (userId == null) {
            request.addQueryString("nns_user_id", DeviceInfo.getDefaultUserId());
        }

        // commonData is appended after every other parameter, in the order its keys were first
        // added.
        if (commonData != null && !commonData.isEmpty()) {
            for (Map.Entry<String, String> entry : commonData.entrySet()) {
                request.addQueryString(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Shared by all requests through completeRequest; it is created lazily by addCommonData and
     * stays null until the first call.
     */
    private static LinkedHashMap<String, String> commonData; // 所有请求的公用数据

    /**
     * 添加全部app请求的公用数据
     *
     * @param key   数据key
     * @param value 数据值
     */
    public static void addCommonData(String key, String value) {
        if (commonData == null) {
            commonData = new LinkedHashMap<String, String>();
        }
        commonData.put(key, value);
    }

    /**
     * 移除全部app请求的公用数据
     *
     * @param key 数据key
     */
    public static void removeCommonData(String key) {
        // Does nothing when no data has been added yet.
        if (commonData != null) {
            commonData.remove(key);
        }
    }
}
