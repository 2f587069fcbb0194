/*
 * Derives the signing method name from a class's simple name.
 */
package com.dalnorix.data.acquisition.utils;

/**
 * 数据类对应的签名 method 名：类名第一个 '_' 之前的部分的小写，如 Batch_SDKPrivate 为 "batch"
 */
public class MethodMap {

    public static String getMethod(Class cls) {
        if (cls == null) {
            return "";
        }
        String name = cls.getSimpleName();
        int index = name.indexOf('_');
        // A leading '_' (index 0) or no '_' at all keeps the whole name, so "_Foo" gives "_foo".
        return (index > 0 ? name.substring(0, index) : name).toLowerCase();
    }
}
