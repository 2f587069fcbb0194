/*
 * Entries go in as any Serializable and come back wrapped in an ObjectEntity; size reports a boxed
 * Long.
 */
package com.dalnorix.data.acquisition.cache;

import java.io.Serializable;

/**
 * 抽象所有缓存的功能，用于内存和硬盘
 */
public interface ICache {

    void setCache(String cacheKey, Serializable entity);

    ObjectEntity getCache(String cacheKey);

    void remove(String cacheKey);

    void clear();

    void release();

    Long size();

}
