/*
 * Key-value store contract in which setValue and remove report success as a boolean.
 */
package com.dalnorix.data.acquisition.persistent;

/**
 * 类似配置文件
 */
public interface IPersistent {
    Object getValue(String key);
    boolean setValue(String key, Object value);
    boolean remove(String key);
}
