/*
 * Replaces the behavior, layout file and page id it is given with those from UiManager's entry for
 * PAGE_PRODUCT_LIST. The entry is stored in xulOnInitXulBehavior. The two later overrides use it
 * only when it is non-null and otherwise keep the values passed in.
 */
package com.dalnorix.aaa.app;

public class ProductListActivity extends CommonActivity {
    public static final String PAGE_PRODUCT_LIST = "page_usercenter_product_list";
    private UiManager.UiPageInfo pageInfo;

    @Override
    protected void xulOnInitXulBehavior(String behaviorResId) {
        pageInfo = UiManager.getPageInfo(PAGE_PRODUCT_LIST);
        super.xulOnInitXulBehavior(pageInfo.behavior);
    }

    @Override
    public void xulLoadLayoutFile(String layoutFile) {
        if (pageInfo != null) {
            layoutFile = pageInfo.xulFile;
        }
        super.xulLoadLayoutFile(layoutFile);
    }

    @Override
    protected void xulCreatePage(String defPageId) {
        if (pageInfo != null) {
            defPageId = pageInfo.pageId;
        }
        super.xulCreatePage(defPageId);
    }
}
