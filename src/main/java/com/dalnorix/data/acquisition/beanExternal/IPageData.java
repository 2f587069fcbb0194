/*
 * Supplies PageParams on demand and is serializable through BaseBeanExternal.
 */
package com.dalnorix.data.acquisition.beanExternal;

/**
 * 页面数据提供者，页面事件发生时读取
 */
public interface IPageData extends BaseBeanExternal {
    PageParams getPageParams();
}
