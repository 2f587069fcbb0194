/*
 * Five video kinds; names must match the 1.0 VideoType for name-based conversion.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

/**
 * 视频类型，上报时为小写的常量名；NULL 表示未知
 */
public enum VideoType {
    NULL,
    VOD,
    LIVE,
    PLAYBACK,
    TIMESHIFT
}
