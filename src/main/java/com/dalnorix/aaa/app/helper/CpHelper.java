/*
 * Resolves CP settings from two cached data nodes in ProviderCacheManager: CACHE_CP_CURRENT, whose
 * children hold ids, and CACHE_CP_LIST, whose children are full entries keyed by nns_id. getCpInfo
 * reduces an id to a CpInfo, and getCpInfoData returns the raw list entry for an id.
 */
package com.dalnorix.aaa.app.helper;

import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;

/**
 * 处理CP管理相关的辅助类
 */
public class CpHelper {
    public static class CpInfo {
        public final boolean inSide;
        public final String packageName;
        public final String downloadUrl;
        public final String webEpgurl;
        public final boolean isWeb;

        public CpInfo(boolean inSide, String packageName, String downloadUrl, String webEpgurl, boolean isWeb) {
            this.inSide = inSide;
            this.packageName = packageName;
            this.downloadUrl = downloadUrl;
            this.webEpgurl = webEpgurl;
            this.isWeb = isWeb;
        }
    }


    /**
     * Membership in CACHE_CP_CURRENT wins before the full list is read, and a null cp_id never
     * matches, so it falls through to the default.
     */
    public static CpInfo getCpInfo(String cp_id) {
        XulDataNode currentCpListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_CURRENT);
        XulDataNode cpInfoListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_LIST);
        if(currentCpListDataNode != null){
            for (XulDataNode currentNode = currentCpListDataNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNext()) {
                String current_cp_id = currentNode.getValue();
                if(current_cp_id.equals(cp_id))
                    return new CpInfo(true, null, null, null, false);
            }
        }
        if (cpInfoListDataNode != null) {
            for (XulDataNode cpNode = cpInfoListDataNode.getFirstChild(); cpNode != null; cpNode = cpNode.getNext()) {
                // Entries without nns_id, with a different nns_id, or with nns_id "0" are skipped,
                // so "0" is never resolved from the list.
                if (cpNode.getChildNodeValue("nns_id") == null) continue;
                if (!cpNode.getChildNodeValue("nns_id").equals(cp_id)) continue;
                if (cpNode.getChildNodeValue("nns_id").equals("0")) continue;

                String packageName = cpNode.getChildNodeValue("nns_package_name");
                String downloadUrl = cpNode.getChildNodeValue("nns_download_url");
                String webEpgUrl = cpNode.getChildNodeValue("nns_home_page_url");
                // A non-empty home page URL takes precedence over a package name; an entry with
                // neither is passed over and the scan goes on to later entries.
                if (!TextUtils.isEmpty(webEpgUrl)) {
                    return new CpInfo(false, packageName, downloadUrl, webEpgUrl, true);
                } else if (!TextUtils.isEmpty(packageName)) {
                    return new CpInfo(false, packageName, downloadUrl, webEpgUrl, false);
                }
            }
        }

        // Default when nothing matched or neither cache exists: inSide true and no package, URLs
        // or web flag.
        return new CpInfo(true, null, null, null, false);
    }

    /**
     * Returns the first list entry whose nns_id equals cpId, and unlike getCpInfo it does not skip
     * "0"; null for an empty id, a missing cache or no match.
     */
    public static XulDataNode getCpInfoData(String cpId) {
        XulDataNode cpNode = null;
        String id = null;
        if (TextUtils.isEmpty(cpId)) {
            return null;
        }
        XulDataNode cpInfoListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(TestProvider.CACHE_CP_LIST);
        if (cpInfoListDataNode != null) {
            for (cpNode = cpInfoListDataNode.getFirstChild(); cpNode != null; cpNode = cpNode.getNext()) {
                id = cpNode.getChildNodeValue("nns_id");
                if (cpId.equals(id)) {
                    return cpNode;
                }
            }
        }

        return null;
    }
}
