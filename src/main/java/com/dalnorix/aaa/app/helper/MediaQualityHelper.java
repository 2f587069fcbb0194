/*
 * Translates media quality codes into display names using comma-separated key=value pairs loaded
 * from the persistent "media_quality_map" node into a static map.
 */
package com.dalnorix.aaa.app.helper;

import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.xul.XulDataNode;

import java.util.HashMap;

public class MediaQualityHelper {
    private static HashMap<String, String> qualityMaps = new HashMap<String, String>();
    private static XulDataNode dataNode = null;

    /**
     * The input is lowercased before lookup, so only lowercase keys can match; unmapped codes come
     * back lowercased, and null or empty input is returned unchanged.
     */
    public static String getQualityName(String quality) {
        prepareData();
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
            if (qualityMaps.containsKey(quality)) {
                quality = qualityMaps.get(quality);
            }
        }
        return quality;
    }

    public static void prepareData() {
        // Loading is retried on each call until a node is found; once dataNode is set, the map is
        // never rebuilt.
        if (dataNode == null) {
            qualityMaps.clear();
            dataNode = ProviderCacheManager.loadPersistentXulDataNode("media_quality_map");
            if (dataNode != null) {
                String mapStr = dataNode.getValue();
                if (!TextUtils.isEmpty(mapStr)) {
                    String[] maps = mapStr.split(",");
                    if (maps != null && maps.length > 0) {
                        for (int i = 0; i < maps.length; i++) {
                            String map = maps[i];
                            try {
                                // Splits at the first '='; an entry without '=' throws in
                                // substring and is dropped by the empty catch.
                                qualityMaps.put(map.substring(0, map.indexOf("=")), map.substring(map.indexOf("=") + 1));
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }
}
