/*
 * Creates page report objects from page data and exposes the current page, its id and sid, and
 * whether any page exists.
 */
package com.dalnorix.data.acquisition.manager2.page;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.beanExternal.IPageData;

/**
 * 页面管理：创建页面上报对象并记录当前页面
 */
public interface IPageManager {
    ISTCPage pageCreate(IPageData pageData);

    ISTCPageInternal getCurrentPage();

    String getCurrentPageId();

    String getCurrentPageSid();

    boolean hasPage();
}
