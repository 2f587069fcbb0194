/*
 * Two terminal kinds; renaming a constant breaks the name-based conversion.
 */
package com.dalnorix.data.acquisition.bean.type;

/**
 * 终端类型（1.0兼容），常量名与 beanExternal.type.ClientType 一致，按名称互转
 */
public enum ClientType {
    PHONE,
    STB
}
