/*
 * Holds the single process-wide cache manager, created lazily as a BlockingQueueCacheManager, and
 * lets release() tear it down so the next getInstance() builds a new one.
 */
package com.meituan.android.common.performance.cache;

public class CacheManagerFactory {
	
	private volatile static ICacheManager mInstance;
	
	public static ICacheManager getInstance() {
		// Double-checked locking on a volatile field: the lock is taken only while the instance is
		// null, and just one thread constructs it.
		if (mInstance == null) {
			synchronized (CacheManagerFactory.class) {
				if (mInstance == null) {
					mInstance = new BlockingQueueCacheManager();
				}
			}
		}
		return mInstance;
	}

	public static void release() {
		if (mInstance != null) {
			mInstance.release();
			mInstance = null;
		}
	}
}
