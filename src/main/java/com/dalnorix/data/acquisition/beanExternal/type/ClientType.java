/*
 * Constant names must match the 1.0 ClientType for name-based conversion.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

/**
 * 终端类型，上报时为小写的常量名（如 "stb"）
 */
public enum ClientType {
    PHONE,
    STB
}
