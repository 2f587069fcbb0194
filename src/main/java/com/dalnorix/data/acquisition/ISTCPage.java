/*
 * Declares three page lifecycle callbacks: ready, loaded and leave.
 */
package com.dalnorix.data.acquisition;

/**
 * 页面上报对象，由 STCBigData.pageCreate 创建
 */
public interface ISTCPage {
    void pageReady();

    void pageLoaded();

    void pageLeave();
}
