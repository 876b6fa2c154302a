/*
 * The contract for a tag-keyed cache manager: register, look up and remove caches, start crash
 * reporting, and release.
 */
package com.meituan.android.common.performance.cache;

import com.meituan.android.common.performance.statistics.Entity;

public interface ICacheManager extends ILimitNotify {

	ICache<Entity> registerCache(String tag);

	void removeCache(String tag);
	
	ICache<Entity> getCache(String tag);

	void startCrashReport();

	void release();

}
