/*
 * Supplies PlayParams on demand; unlike IPageData, it does not extend BaseBeanExternal.
 */
package com.dalnorix.data.acquisition.beanExternal;

/**
 * 播放数据提供者，播放事件发生时读取
 */
public interface IPlayData {
    PlayParams getPlayParams();
}
