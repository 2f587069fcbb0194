package com.dalnorix.data.acquisition.cache;

import android.text.TextUtils;
import android.util.LruCache;

import java.io.Serializable;

/**
 * 内存缓存
 */
public class MemoryCache implements ICache {
    /**
     * LRU lruCache 来缓存对象
     */
    private LruCache<String, ObjectEntity> lruCache;

    public MemoryCache(int maxSize) {
        lruCache = new LruCache<String, ObjectEntity>(maxSize) {
            @Override
            protected int sizeOf(String key, ObjectEntity value) {
                // The weight is the serialized byte count, so maxSize is a byte budget; an entity
                // built from null weighs 0.
                return value.sizeOf();
            }
        };
    }

    @Override
    public void setCache(String cacheKey, Serializable entity) {
        if (!TextUtils.isEmpty(cacheKey) && lruCache != null) {
            // The entity is copied again, so each layer holds its own instance; an ObjectEntity is
            // copied by the value it holds. A null value still stores an empty entity, never null.
            ObjectEntity entity1 = new ObjectEntity();
            entity1.decodeFrom(entity instanceof ObjectEntity ? ((ObjectEntity) entity).get() : entity);
            lruCache.put(cacheKey, entity1);
        }
    }

    @Override
    public ObjectEntity getCache(String cacheKey) {
        if (!TextUtils.isEmpty(cacheKey) && lruCache != null) {
            return lruCache.get(cacheKey);
        }
        return null;
    }

    @Override
    public void remove(String cacheKey) {
        if (!TextUtils.isEmpty(cacheKey) && lruCache != null) {
            lruCache.remove(cacheKey);
        }
    }

    @Override
    public void clear() {
        if (lruCache != null) {
            lruCache.evictAll();
        }
    }

    @Override
    public void release() {
        clear();
        if (lruCache != null) {
            // After this, every memory call returns early or null, and size reports 0.
            lruCache = null;
        }
    }

    @Override
    public Long size() {
        return lruCache != null ? (long) lruCache.size() : 0;
    }
}
