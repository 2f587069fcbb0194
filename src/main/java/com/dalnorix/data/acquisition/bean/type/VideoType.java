/*
 * NULL is the value PlayParams.getVideo_type returns for an unset type.
 */
package com.dalnorix.data.acquisition.bean.type;

/**
 * 视频类型（1.0兼容），常量名与 beanExternal.type.VideoType 一致，按名称互转
 */
public enum VideoType {
    NULL,
    VOD,
    LIVE,
    PLAYBACK,
    TIMESHIFT
}
