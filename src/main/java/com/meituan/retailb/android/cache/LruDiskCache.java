/*
 * Stores bitmaps on disk in a DiskLruCache, one entry per image URI, and hands back the entry's
 * file on lookup. createLruDiskCache makes one shared instance, capped at 50 entries with no size
 * cap, in a directory chosen by external storage state. save compresses a bitmap through an editor
 * and commits it, get returns the stored file, remove drops it, and close shuts the cache and
 * clears the shared instance. Every operation maps the URI to a key with getKey, and only value
 * index 0 of an entry is read or written.
 */
package com.meituan.retailb.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.meituan.retailb.android.cache.disk.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 基于LRU存储算法的一个磁盘缓存
 */
public class LruDiskCache {

    /**
     * Size of the buffer wrapped around the editor stream in save, so compress writes to disk in
     * 32 KB chunks.
     */
    public static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Passed to Bitmap.compress together with the JPEG format in save.
     */
    public static final int DEFAULT_COMPRESS_QUALITY = 100;
    /**
     * Read once when the class loads; getDiskCacheDir builds the external cache path under it.
     */
    public static final String PATH_SD = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String ERROR_ARG_NULL = " argument must be not null";
    private static final String ERROR_ARG_NEGATIVE = " argument must be positive number";
    protected DiskLruCache cache;
    /**
     * Shared instance returned by createLruDiskCache; close resets it to null.
     */
    private static LruDiskCache sDiskCache = null;

    /**
     * 磁盘缓存构造函数，创建一个磁盘缓存
     *
     * @param cacheDir 缓存目录
     * @param maxSize 缓存最大容量，如果为0则无限制
     * @param maxCacheItemCount 缓存文件最大个数,如果为0则无限制
     * @throws IOException 如果不能创建
     */
    private LruDiskCache(File cacheDir, long maxSize, int maxCacheItemCount) throws IOException {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir" + ERROR_ARG_NULL);
        }
        if (maxSize < 0) {
            throw new IllegalArgumentException("cacheMaxSize" + ERROR_ARG_NEGATIVE);
        }
        if (maxCacheItemCount < 0) {
            throw new IllegalArgumentException("cacheMaxFileCount" + ERROR_ARG_NEGATIVE);
        }

        // A zero limit means unlimited: maxSize 0 becomes Long.MAX_VALUE and maxCacheItemCount 0
        // becomes Integer.MAX_VALUE, so the checks above refuse only negatives.
        this.cache = DiskLruCache.open(cacheDir, 1, 1, maxSize == 0 ? Long.MAX_VALUE : maxSize,
                maxCacheItemCount == 0 ? Integer.MAX_VALUE : maxCacheItemCount);
    }

    /**
     * 创建一个基于LRU算法的磁盘缓存
     */
    public static LruDiskCache createLruDiskCache(Context context) throws IOException {
        // Only the first call's context picks the directory; later calls return the same instance
        // until close clears it.
        if (sDiskCache == null) {
            sDiskCache = new LruDiskCache(getDiskCacheDir(context), Long.MAX_VALUE, 50);
        }
        return sDiskCache;
    }


    private static File getDiskCacheDir(Context context) {
        String cachePath;
        // The app's internal cache directory is used only when external storage is both unmounted
        // and removable; otherwise, including unmounted built-in storage, the path is the external
        // root plus the package name plus /image.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                isSdCardRemovable()) {
            cachePath = context.getCacheDir().getPath() + "/image";
        } else {
            cachePath = PATH_SD + "/" + context.getPackageName() + "/image";
        }
        return new File(cachePath);
    }

    private static boolean isSdCardRemovable() {
        // Before Gingerbread the removable check does not exist, so storage is treated as
        // removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        } else {
            return true;
        }
    }


    /**
     * 返回缓存的图片文件，返回null的时候表示缓存没有被命中
     *
     * @param imageUri 通过url来获取相关缓存图片的文件
     * @return 返回null的时候表示获取失败
     */
    public File get(String imageUri) {
        File result = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // A missing entry gives a null snapshot and so a null result, and a swallowed
            // IOException gives the same null.
            snapshot = cache.get(getKey(imageUri));
            if (snapshot != null) {
                result = snapshot.getFile(0);
            }
        } catch (IOException e) {
        } finally {
            if (snapshot != null) {
                // The snapshot is closed in every case, and the File taken from it is returned
                // afterwards.
                snapshot.close();
            }
        }
        return result;
    }

    /**
     * 将Bitmap图片按照url来存储到磁盘
     *
     * @param imageUri 通过此url来定义文件名
     * @return true-存储成功, false-存储失败
     * @throws IOException
     */
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        boolean isSaved = false;
        // No editor means nothing is written and false is returned; an IOException from edit or
        // newOutputStream reaches the caller.
        DiskLruCache.Editor editor = cache.edit(getKey(imageUri));
        if (editor != null) {
            OutputStream os = new BufferedOutputStream(editor.newOutputStream(0),
                    LruDiskCache.DEFAULT_BUFFER_SIZE);
            try {
                isSaved = bitmap.compress(LruDiskCache.DEFAULT_COMPRESS_FORMAT,
                        LruDiskCache.DEFAULT_COMPRESS_QUALITY, os);
            } catch (RuntimeException e) {
                // e.g. a recycled bitmap: the edit is given up, so the key can be saved again
                editor.abort();
                throw e;
            } finally {
                // Closing here flushes the buffered bytes before the commit below, so the
                // committed file holds the whole image.
                closeSilently(os);
            }

            // Only a compress that reports success is committed; a false result aborts the edit.
            if (isSaved) {
                editor.commit();
            } else {
                editor.abort();
            }
        }
        return isSaved;
    }

    /**
     * 通过url来移除相关的缓存文件
     */
    public boolean remove(String imageUri) {
        boolean result = false;
        try {
            // An IOException is swallowed, so false is also returned when removal throws.
            result = cache.remove(getKey(imageUri));
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * 关闭磁盘缓存
     */
    public void close() {
        try {
            // A failed close is ignored; the fields below are still cleared.
            cache.close();
        } catch (IOException e) {
        }
        // After close this instance cannot be used again, because cache is null; the next
        // createLruDiskCache opens a new one.
        cache = null;
        sDiskCache = null;
    }

    /**
     * 获取的缓存文件的key
     */
    private String getKey(String imageUri) {
        // The key is the decimal string of the URI's hashCode: "a" hashes to 97, giving key "97";
        // a negative hash keeps its minus sign, and a null URI throws NullPointerException.
        return String.valueOf(imageUri.hashCode());
    }

    private void closeSilently(Closeable closeable) {
        try {
            // Null streams are skipped and any exception from close is ignored.
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }
}
