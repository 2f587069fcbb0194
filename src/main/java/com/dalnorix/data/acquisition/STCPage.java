/*
 * Wraps the newer page API for older callers. Each STCPage builds a CompatPageData from a page id
 * and registers it through STCBigData.pageCreate. pageReady, pageLoaded and pageLeave do anything
 * only while STCBigDataConfig.isREPORT is true.
 */
package com.dalnorix.data.acquisition;

import com.dalnorix.data.acquisition.bean.PageLoadedBean;
import com.dalnorix.data.acquisition.bean.PageReadyBean;
import com.dalnorix.data.acquisition.compat.CompatPageData;

/**
 * 页面操作
 */

@Deprecated
public class STCPage {
    private CompatPageData compat1PageData;
    private ISTCPage page;

    private STCPage(String pageId){
        compat1PageData = new CompatPageData(pageId);
        page = STCBigData.pageCreate(compat1PageData);
    }

    public static STCPage pageCreate(String pageId) {
        // A null id becomes the empty string, so CompatPageData never receives null.
        if (pageId == null) {
            pageId = "";
        }
        return new STCPage(pageId);
    }

    public void pageReady(PageReadyBean pageReadyBean) {
        if (STCBigDataConfig.isREPORT()) {
            // The bean's data is copied into the same CompatPageData that was given to pageCreate,
            // and this happens before the page is notified.
            compat1PageData.copyData(pageReadyBean);
            page.pageReady();
        }
    }

    public void pageLoaded(PageLoadedBean pageLoadedBean) {
        if (STCBigDataConfig.isREPORT()) {
            compat1PageData.copyData(pageLoadedBean);
            page.pageLoaded();
        }
    }

    @Deprecated
    public void pagePause() {
        if (!STCBigDataConfig.isREPORT()) {
        }
    }

    public void pageLeave() {
        if (STCBigDataConfig.isREPORT()) {
            page.pageLeave();
        }
    }

    /**
     * 获取页面id
     *
     * @return
     */
    public String getPageId() {
        return compat1PageData.getPageId();
    }

    /**
     * 获取页面类型
     *
     * @return
     */
    public String getPageType() {
        return compat1PageData.getPageType();
    }

    /**
     * 获取页面状态
     *
     * @return
     */
    public String getPageState() {
        return "";
    }
}
