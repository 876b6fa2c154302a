/*
 * Base statistics type that registers a cache keyed by the concrete class name when init runs and
 * removes it on release. Every instance of one subclass therefore shares a single cache entry.
 */
package com.meituan.android.common.performance.statistics;

import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.cache.ICache;

public class AbstractStatisticsEntity implements IStatisticsEntity {

    protected ICache<Entity> mCache;

    @Override
    public void init() {
        // getKey returns the runtime class name, so subclasses register under their own name
        // without overriding it.
        mCache = CacheManagerFactory.getInstance().registerCache(getKey());
        mCache.setLocalKey(getKey());
        // Every statistic created through this base reports to the same endpoint.
        mCache.setUrlKey("https://collector.example/api/collect");
        mCache.setLocalCacheCount(10);
    }

    @Override
    public void release() {
        CacheManagerFactory.getInstance().removeCache(getKey());
    }

    @Override
    public String getKey() {
        return this.getClass().getName();
    }
}
