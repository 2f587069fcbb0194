/*
 * Persists serializable values as files, one per key under a single directory, and returns them as
 * ObjectEntity. A .version marker ties the contents to an app version, and a mismatch at
 * construction deletes every cache file. setCache writes and then trims by oldest last-modified
 * time, while getCache refreshes that time, so reads count as use. After release, every operation
 * does nothing or returns null or zero.
 */
package com.dalnorix.data.acquisition.cache;

import com.dalnorix.data.acquisition.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 硬盘缓存：每个键一个文件（文件名为键的md5），内容为对象的序列化字节。
 * 应用版本变化时清空目录，总大小超过上限时先删除最久未用的文件。
 */
public class DiskCache implements ICache {
    /**
     * Marker file holding the app version. cacheFiles skips it, so it is never counted, evicted or
     * cleared.
     */
    private static final String VERSION_FILE = ".version";

    private File directory;
    /**
     * Upper bound, in bytes, on the summed cache file lengths, excluding the marker. It is checked
     * only after a write.
     */
    private long maxSize;

    public DiskCache(File directory, int appVersion, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
        // Creates any missing parent directories as well; an existing directory is left as it is.
        directory.mkdirs();
        File versionFile = new File(directory, VERSION_FILE);
        String version = String.valueOf(appVersion);
        // readVersion gives null for a missing or unreadable marker, which never equals the
        // version text, so a first run also clears and writes the marker. Example: a marker
        // holding "3" with app version 4 compares against "4", so all cached files are deleted.
        if (!version.equals(readVersion(versionFile))) {
            clear();
            try {
                // The marker is written only after clear, so if the wipe is interrupted, the old
                // marker stays and the wipe runs again on the next start.
                OutputStream out = new FileOutputStream(versionFile);
                out.write(version.getBytes("UTF-8"));
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the marker text; null when the file is missing or unreadable, and an empty string
     * when read returns -1.
     */
    private static String readVersion(File versionFile) {
        if (!versionFile.exists()) {
            return null;
        }
        try {
            // The buffer is sized to the whole file, and only the bytes actually read are decoded.
            byte[] buf = new byte[(int) versionFile.length()];
            InputStream in = new FileInputStream(versionFile);
            int len = in.read(buf);
            in.close();
            return len < 0 ? "" : new String(buf, 0, len, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private File fileOf(String cacheKey) {
        // Hashing the key keeps the file name valid whatever characters the key contains.
        return new File(directory, Tools.md5(cacheKey));
    }

    private File[] cacheFiles() {
        // listFiles gives null when the directory is missing or is not a directory; that case is
        // treated as an empty cache.
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return new File[0];
        }
        // Moves regular files other than the marker to the front of the listing array in place,
        // then copies that prefix; subdirectories are ignored.
        int n = 0;
        for (File file : files) {
            if (file.isFile() && !VERSION_FILE.equals(file.getName())) {
                files[n++] = file;
            }
        }
        return Arrays.copyOf(files, n);
    }

    @Override
    public void setCache(String cacheKey, Serializable entity) {
        if (directory == null || cacheKey == null) {
            return;
        }
        // A value that is not already an ObjectEntity is passed through ObjectEntity.decodeFrom.
        // If that leaves no input stream, nothing is written and any old file for the key is
        // removed instead.
        ObjectEntity objectEntity;
        if (entity instanceof ObjectEntity) {
            objectEntity = (ObjectEntity) entity;
        } else {
            objectEntity = new ObjectEntity();
            objectEntity.decodeFrom((Object) entity);
        }
        InputStream in = objectEntity.getInputStream();
        if (in == null) {
            remove(cacheKey);
            return;
        }
        try {
            // Overwrites any existing file for the key, copying the stream in 1024-byte chunks.
            OutputStream out = new FileOutputStream(fileOf(cacheKey));
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Trimming runs after every write, and it can evict the file just written if that file
        // alone exceeds maxSize.
        trimToSize();
    }

    /**
     * Deletes the least recently used files until the total fits maxSize.
     */
    private void trimToSize() {
        File[] files = cacheFiles();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Example: maxSize 1000 with an older 400-byte file and a newer 700-byte file totals 1100,
        // so only the 400-byte file is deleted, leaving 700.
        if (total <= maxSize) {
            return;
        }
        // Sorts oldest first by last-modified time. getCache refreshes that time on each hit,
        // which gives least-recently-used order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxSize; i++) {
            // The length is read before the delete, because a deleted file reports length 0.
            total -= files[i].length();
            files[i].delete();
        }
    }

    @Override
    public ObjectEntity getCache(String cacheKey) {
        if (directory == null || cacheKey == null) {
            return null;
        }
        File file = fileOf(cacheKey);
        if (!file.isFile()) {
            return null;
        }
        // Touching the file on a hit moves it to the back of the eviction order.
        file.setLastModified(System.currentTimeMillis());
        ObjectEntity entity = new ObjectEntity();
        try {
            // A read error yields null, the same result as a miss.
            entity.decodeFrom(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return entity;
    }

    @Override
    public void remove(String cacheKey) {
        if (directory != null && cacheKey != null) {
            fileOf(cacheKey).delete();
        }
    }

    @Override
    public void clear() {
        // Deletes only cache files and keeps the marker, so the stored version still matches on
        // the next start.
        for (File file : cacheFiles()) {
            file.delete();
        }
    }

    @Override
    public void release() {
        // Only drops the directory reference; the files stay on disk, and later calls see an empty
        // cache that cannot be written.
        directory = null;
    }

    @Override
    public Long size() {
        // Sums the byte lengths of cache files only, so the marker is excluded; the result is 0
        // after release.
        long total = 0;
        for (File file : cacheFiles()) {
            total += file.length();
        }
        return total;
    }
}
