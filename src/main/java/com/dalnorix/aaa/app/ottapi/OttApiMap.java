/*
 * Builds, lazily and once, a lookup from OTT API id to its ApiDefinition: the nns_func value to
 * send, the starting URL, whether replies may be cached, and the output type to ask for. The
 * definitions come from three id lists and a table of func overrides. getApiDefinitions() and
 * getApiDefinition() both go through the synchronized definitions(). That method reads AppVersion
 * for the two ids that have fixed URLs, so the config must be loaded before the first call.
 */
package com.dalnorix.aaa.app.ottapi;

import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.xulapp.http.XulHttpRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every OTT API id the app calls. Requests name the id; OttApi turns it into a URL.
 * <ul>
 * <li>n1_a_1 goes to the configured N1AUrl as it is.</li>
 * <li>n41_a_4 runs before n1_a_1 has answered, so it goes to the N1AUrl host:
 * {@code <host url>/n41_a?nns_func=n41_a_4}.</li>
 * <li>Every other id has no host until the n1_a_1 reply names one for its prefix, and carries
 * nns_func=&lt;the id itself&gt;, except where the callers send their own nns_func, which is kept
 * here as the same value.</li>
 * </ul>
 * No URL is transformed. Ids whose answers depend on the user, an order or the time bypass the
 * API cache. The ids in JSON_IDS are parsed as JSON without asking for it, so they ask for
 * nns_output_type=json.
 */
public class OttApiMap {
    public interface ApiChecker {
        void doCheck(XulHttpRequest request) throws Exception;
    }

    public static class ApiDefinition {
        public String name;
        public String func;
        public String initUrl;
        public boolean transform;
        public boolean noCache;
        public String outputType;
        public ApiChecker apiChecker;

        ApiDefinition(String name, String func, String initUrl, boolean noCache, String outputType) {
            this.name = name;
            this.func = func;
            this.initUrl = initUrl;
            this.noCache = noCache;
            this.outputType = outputType;
        }
    }

    /**
     * Ids added with noCache false, so their replies may be served from the API cache.
     */
    private static final List<String> CACHED_IDS = Arrays.asList(
            "n3_a_a_14", "n3_a_d_7", "n3_a_d_9", "n3_a_g_1", "n3_a_g_2",
            "n7_a_2", "n7_a_3", "n7_a_4", "n21_a_1", "n23_a_1", "n23_a_2", "n24_a_2", "n24_a_4",
            "n36_a_2", "n36_a_3", "n36_a_4", "n36_a_6", "n36_a_7",
            "n39_a_1", "n39_a_2", "n39_a_5", "n39_a_8", "n39_a_12", "n39_a_15", "n39_a_20", "n39_a_22",
            "n39_a_24", "n39_a_25", "n39_a_30", "n39_a_31", "n39_a_38", "n100_a_1");

    /**
     * Ids added with noCache true. These are put after the cached ids, so an id listed in both
     * would keep the uncached entry.
     */
    private static final List<String> UNCACHED_IDS = Arrays.asList(
            "n1_a_1", "n2_a_3", "n22_a_1", "n26_a_1", "n36_a_1", "n39_a_18",
            "n40_a_1", "n40_a_2", "n40_a_3", "n40_a_4", "n40_a_5", "n40_a_6", "n40_a_7", "n40_a_8", "n40_a_9",
            "n41_a_4", "n51_a_6", "n51_a_7", "n51_a_8", "n51_a_9", "n51_a_13",
            "n60_a_1", "n60_a_2", "n60_a_3", "n60_a_4", "n60_a_6", "n60_a_9", "n60_a_13", "n60_a_17",
            "n60_a_20", "n60_a_21", "n60_a_25", "n60_a_32", "n60_a_49", "n82_a_1",
            "n215_a_1", "n215_a_2", "n215_a_3", "n215_a_4", "n215_a_5", "n215_a_17",
            "n217_a_1", "n217_a_2", "n217_a_3", "n217_a_6", "n217_a_9", "n217_a_10", "n217_a_16",
            "n217_a_38", "n217_a_42", "n217_a_43", "n217_a_53",
            "n218_a_4", "n218_a_5", "n218_a_6", "n218_a_9",
            "n219_a_1", "n219_a_5", "n219_a_10", "n219_a_12", "n219_a_14", "n219_a_23",
            "n224_a_6", "n224_a_7", "n224_a_8", "n224_a_10", "n602_a_1");

    /**
     * Ids whose outputType is set to json; every other id gets an empty outputType.
     */
    private static final List<String> JSON_IDS = Arrays.asList(
            "n39_a_12", "n39_a_18", "n60_a_25", "n60_a_49", "n217_a_43");

    /**
     * Ids sent with a func other than their own id. For example, n224_a_7 is sent as
     * scaaa_exchange_goods, while any id missing from this table uses the id itself as its func.
     */
    private static final Map<String, String> CALLER_FUNCS = new HashMap<>();

    static {
        CALLER_FUNCS.put("n217_a_1", "scaaa_get_user_info");
        CALLER_FUNCS.put("n217_a_42", "scaaa_user_sign");
        CALLER_FUNCS.put("n217_a_43", "scaaa_get_user_sign_list");
        CALLER_FUNCS.put("n224_a_6", "scaaa_get_exchange_list");
        CALLER_FUNCS.put("n224_a_7", "scaaa_exchange_goods");
        CALLER_FUNCS.put("n224_a_8", "scaaa_get_exchange_record");
        CALLER_FUNCS.put("n224_a_10", "scaaa_report_user_integral_task");
    }

    /**
     * Null until the first definitions() call. After that the same map is returned every time, so
     * a later change to the configured URLs is not picked up.
     */
    private static Map<String, ApiDefinition> definitions;

    /**
     * Built on first use, after the config has set the N1AUrl.
     */
    private static synchronized Map<String, ApiDefinition> definitions() {
        if (definitions == null) {
            // A LinkedHashMap keeps insertion order, so getApiDefinitions() lists the cached ids
            // first and then the uncached ids, each in list order.
            Map<String, ApiDefinition> map = new LinkedHashMap<>();
            for (String id : CACHED_IDS) {
                add(map, id, false);
            }
            for (String id : UNCACHED_IDS) {
                add(map, id, true);
            }
            // Both ids are in UNCACHED_IDS, so these get() calls always find an entry.
            map.get("n1_a_1").initUrl = AppVersion.getN1AUrl();
            // The fixed path and query are appended to whatever getHostUrl() returns.
            map.get("n41_a_4").initUrl = AppVersion.getHostUrl() + "/n41_a?nns_func=n41_a_4";
            definitions = map;
        }
        return definitions;
    }

    private static void add(Map<String, ApiDefinition> map, String id, boolean noCache) {
        // Trace: n217_a_1 gets func scaaa_get_user_info. n217_a_2 is not in CALLER_FUNCS, so its
        // func is n217_a_2.
        String func = CALLER_FUNCS.containsKey(id) ? CALLER_FUNCS.get(id) : id;
        // initUrl starts empty. For example, n217_a_43 gets outputType json and noCache true,
        // because it appears in both JSON_IDS and UNCACHED_IDS.
        map.put(id, new ApiDefinition(id, func, "", noCache, JSON_IDS.contains(id) ? "json" : ""));
    }

    public static Collection<ApiDefinition> getApiDefinitions() {
        // Returns a live view of the single map, not a copy.
        return definitions().values();
    }

    /**
     * Null for an id that is not an OTT API, such as a full URL.
     */
    public static ApiDefinition getApiDefinition(String apiId) {
        // A null id returns before definitions() is called, so no map is built for it.
        return apiId == null ? null : definitions().get(apiId);
    }
}
