/*
 * Rewrites outgoing HTTP requests for APIs whose OttApi entry asks for it, turning query
 * parameters into path segments. doRequest looks up the API by the initial request's path and
 * swaps in the rewritten request. transformUrl moves nns_func and most parameters into the path in
 * CamelCase, keeping only the keys in _queryExceptions as renamed query parameters, and ends the
 * path with ".shtml".
 */
package com.dalnorix.aaa.app.ottapi;

import android.text.TextUtils;

import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class MangoUrlTransformer extends XulHttpFilter {
    private static final String TAG = MangoUrlTransformer.class.getSimpleName();
    /**
     * Query keys that stay in the query string instead of being folded into the path; matching is
     * exact and case-sensitive.
     */
    static HashSet<String> _queryExceptions = new HashSet<String>();

    static {
        _queryExceptions.add("nns_token");
        _queryExceptions.add("nns_user_id");
        _queryExceptions.add("nns_user_agent");
        _queryExceptions.add("nns_mac_id");
        _queryExceptions.add("nns_mac");
        _queryExceptions.add("nns_smart_card_id");
        _queryExceptions.add("nns_device_id");
        _queryExceptions.add("nns_user_password");
        _queryExceptions.add("nns_webtoken");
        _queryExceptions.add("nns_epg_server");
        _queryExceptions.add("nns_net_id");
        _queryExceptions.add("nns_login_id");
        _queryExceptions.add("nns_ex_data");
        _queryExceptions.add("nns_pack");
        _queryExceptions.add("nns_license_id");
    }

    public MangoUrlTransformer() {
    }

    @Override
    public String name() {
        return "MangoTV URL transformer";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx xulHttpCtx, XulHttpRequest xulHttpRequest) {
        // The lookup uses the initial request's path, so an earlier filter changing the path does
        // not change which API entry applies.
        String path = xulHttpCtx.getInitialRequest().path;
        OttApi.ApiInfo apiInfo = OttApi.getApiInfo(path);
        if (apiInfo != null) {
            if (apiInfo.transform) {
                // 需要进行url转换
                xulHttpRequest = transformUrl(xulHttpRequest);
                xulHttpCtx.replaceRequest(xulHttpRequest);
            }
            // Logged for every known API, whether or not it was transformed; unknown paths pass
            // through untouched and unlogged.
            XulLog.d(TAG, "API(%s) %s: %s", apiInfo.transform ? "transformed" : "original", path, xulHttpRequest.toString());
        }
        return 0;
    }

    /**
     * For example path "/api" with nns_func=get_list, nns_video_id=7 and nns_token=t gives path
     * "/api/GetList--VideoId__7.shtml" and a single query Token=t. Values are appended to the path
     * as they are, without encoding.
     */
    private XulHttpRequest transformUrl(XulHttpRequest xulHttpRequest) {
        // The clone starts without queries, so only the parameters re-added below reach the new
        // request.
        XulHttpRequest newRequest = xulHttpRequest.makeCloneNoQueryString();

        StringBuilder urlPath = new StringBuilder();
        urlPath.append(xulHttpRequest.path);

        String function = xulHttpRequest.getQueryString("nns_func");

        // Without nns_func the path gets no function segment, and the parameters follow the
        // original path directly.
        if (!TextUtils.isEmpty(function)) {
            urlPath.append("/");
            appendCdnName(urlPath, function);
        }

        LinkedHashMap<String, String> queries = xulHttpRequest.queries;
        LinkedHashMap<String, String> newQueries = new LinkedHashMap<String, String>();
        newRequest.queries = newQueries;

        for (Map.Entry<String, String> entry : queries.entrySet()) {
            String key = entry.getKey();
            // nns_func is already in the path, so it is skipped here rather than appearing twice.
            if ("nns_func".equals(key)) {
                continue;
            }

            if (keepQueryString(key)) {
                // Kept keys are still renamed, so nns_token goes out as Token.
                newQueries.put(appendCdnName(new StringBuilder(), key).toString(), entry.getValue());
            } else {
                urlPath.append("--");
                appendCdnName(urlPath, key);
                urlPath.append("__");
                urlPath.append(entry.getValue());
            }
        }

        // Order of path segments follows the LinkedHashMap's order.
        urlPath.append(".shtml");

        newRequest.path = urlPath.toString();
        return newRequest;
    }

    private boolean keepQueryString(String key) {
        return _queryExceptions.contains(key);
    }

    /**
     * Splits on "_" and capitalises each segment, for example "nns_user_id" becomes "UserId" and
     * "get_list" becomes "GetList". Empty segments from doubled underscores add nothing.
     */
    private static StringBuilder appendCdnName(StringBuilder sb, String key) {
        String[] segment = key.split("_");
        int i = 0;
        for (String seg : segment) {
            // 仅跳过首段的"nns"前缀
            if (i++ == 0 && "nns".equals(seg)) {
                continue;
            }
            int length = seg.length();
            if (length > 1) {
                sb.append(seg.substring(0, 1).toUpperCase());
                sb.append(seg.substring(1));
            } else if (length == 1) {
                sb.append(seg.toUpperCase());
            }
        }
        return sb;
    }
}
