/*
 * Two-level object cache kept as one shared instance: reads try the in-memory LRU layer, then the
 * disk layer, copying disk results into memory; writes, removals, clear and release go to both
 * layers. Both layers are built from the Context of the first getInstance call.
 */
package com.dalnorix.data.acquisition.cache;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.data.acquisition.utils.Tools;

import java.io.Serializable;

public class CacheMananger {

    private static CacheMananger mInstance = null;

    private MemoryCache memoryCache;//内存缓存
    private DiskCache diskCache;//硬盘缓存
    /**
     * One flag for all keys: any setObject with a non-empty key sets it and any such remove clears
     * it, even if other keys remain.
     */
    private boolean hasCache = false;

    private CacheMananger(Context context) {
        // Memory limit is the smaller of a tenth of the reported available memory and 1,048,576,
        // in the serialized-byte units entries are weighed by; e.g. 8,000,000 gives 800,000.
        memoryCache = new MemoryCache((int) Math.min(Tools.getAvailableMemory(context) / 10, 1024 * 1024));
        diskCache = new DiskCache(Tools.getDiskCacheDir(context, "bigdata"), Tools.getAppVersionCode(context), 1024 * 1024 * 10);
    }

    public static CacheMananger getInstance(Context context) {
        if (mInstance == null) {
            synchronized (CacheMananger.class) {
                if (mInstance == null) {
                    mInstance = new CacheMananger(context);
                }
            }
        }
        return mInstance;
    }

    public Object getObject(String key) {
        if (!TextUtils.isEmpty(key)) {
            //先从内存中读取，如果内存没有，再去磁盘缓存读取，读取到之后设置到内存缓存当中
            if (memoryCache != null) {
                ObjectEntity entity = memoryCache.getCache(key);
                if (entity != null) {
                    return entity.get();
                }
            }
            if (diskCache != null) {
                ObjectEntity entity = diskCache.getCache(key);
                // Runs even on a disk miss, storing an entity that holds null, so later reads of
                // that key return null from memory without asking disk.
                memoryCache.setCache(key, entity);
                if (entity != null) {
                    return entity.get();
                }
            }
        }
        return null;
    }

    public void setObject(String key, Serializable serializable) {
        if (!TextUtils.isEmpty(key)) {
            hasCache = true;
            ObjectEntity entity = new ObjectEntity();
            // Deep-copies the value by serialization, so later changes to the caller's object do
            // not reach the cache.
            entity.decodeFrom(serializable);
            if (memoryCache != null) {
                memoryCache.setCache(key, entity);
            }
            if (diskCache != null) {
                diskCache.setCache(key, entity);
            }
        }
    }

    public void remove(String key) {
        if (!TextUtils.isEmpty(key)) {
            hasCache = false;
            if (memoryCache != null) {
                memoryCache.remove(key);
            }
            if (diskCache != null) {
                diskCache.remove(key);
            }
        }
    }

    public void clear() {
        if (memoryCache != null) {
            memoryCache.clear();
        }
        if (diskCache != null) {
            diskCache.clear();
        }
    }

    public void release() {
        if (memoryCache != null) {
            memoryCache.release();
        }
        if (diskCache != null) {
            diskCache.release();
        }
    }

    public boolean hasCache() {
        return hasCache;
    }
}
