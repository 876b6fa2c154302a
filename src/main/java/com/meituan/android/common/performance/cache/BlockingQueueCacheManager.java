/*
 * Keeps one BlockingQueueCache per tag in a concurrent map and acts as the limit and crash
 * callback for each of them. A single scheduled thread hands the whole map to the report manager
 * every 60 seconds, but only once the server configuration has been fetched. As an application
 * switch monitor, it records when the app goes to the background and clears every cache's data if
 * the app stays there longer than 60 seconds. release() unregisters the monitor, stops the timer
 * and releases the report manager.
 */
package com.meituan.android.common.performance.cache;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.report.ReportManagerFactory;
import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.utils.ActivityUtil;
import com.meituan.android.common.performance.utils.ApplicationSwitchMonitor;
import com.meituan.android.common.performance.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * description: cache manager for BlockingQueue
 */
class BlockingQueueCacheManager implements ICacheManager, ApplicationSwitchMonitor {
	
	private ScheduledExecutorService mSingleThreadScheduledPool;
	private ConcurrentHashMap<String, ICache<Entity>> mCacheMap ;
	private long mSwitchBackgroundTime;

	public BlockingQueueCacheManager() {
        mSingleThreadScheduledPool = Executors.newSingleThreadScheduledExecutor();
        mCacheMap = new ConcurrentHashMap<String, ICache<Entity>>();
        mSwitchBackgroundTime = 0;
		// Creates the report manager now, before the first scheduled run needs it.
		ReportManagerFactory.getInstance();
        // report cached data every 60 seconds
        mSingleThreadScheduledPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                StartReportInternal();
            }
        }, 60L, 60L,
                TimeUnit.SECONDS);
        LogUtil.d(PerformanceManager.LOG_TAG,
                "启动1分钟定时上报");
        ActivityUtil.getInstance().addApplicationSwitchMonitor(this);
	}

	@Override
	public ICache<Entity> registerCache(String tag) {
        // The putIfAbsent pattern means two threads registering the same tag at once both get the
        // one cache that made it into the map.
        ICache<Entity> cache = mCacheMap.get(tag);
        if(cache == null) {
            ICache<Entity> temp = new BlockingQueueCache<Entity>(this);
            cache = mCacheMap.putIfAbsent(tag, temp);
            if (cache == null) {
                cache = temp;
            }
        }

		return cache;
	}

	private void removeCacheData() {
		for (ICache<Entity> iCache : mCacheMap.values()) {
			iCache.removeData();
		}
	}

	@Override
	public void removeCache(String tag) {
		mCacheMap.remove(tag);
	}

	@Override
	public ICache<Entity> getCache(String tag) {
		return mCacheMap.get(tag);
	}

	@Override
	public void limitNotify() {
	}

	@Override
	public void crashNotify() {
		// On a crash the whole tag-to-cache map goes to the report manager for storage, not only
		// the cache that raised it.
		ReportManagerFactory.getInstance().startCrashStorage(mCacheMap);
	}

	@Override
	public void applicationEnterForeground() {
		// drop cached data after more than 60 seconds in background
		if (mSwitchBackgroundTime != 0
		 	&& (System.currentTimeMillis() - mSwitchBackgroundTime) > 60000L) {
			removeCacheData();
		}
	}

	@Override
	public void applicationEnterBackground() {
		mSwitchBackgroundTime = System.currentTimeMillis();
	}

    @Override
    public void startCrashReport() {
		// Both this and the periodic report do nothing until the server configuration has been
		// received; cached data stays queued until then.
		if (Configuration.getInstance().getIsGetServerConfig()) {//if get server config already
        	ReportManagerFactory.getInstance().startCrashReport();
		}
	}

	private void StartReportInternal() {
		if (Configuration.getInstance().getIsGetServerConfig()) {
			ReportManagerFactory.getInstance().startReport(mCacheMap);
		}
	}

	@Override
	public void release() {
		// The monitor is removed first so no clearing runs on a manager that is going away.
		// shutdown() stops future timer runs without interrupting one already running, and the
		// cache map itself is left as it is.
		ActivityUtil.getInstance().removeApplicationSwitchMonitor(this);
		if (mSingleThreadScheduledPool != null) {
			mSingleThreadScheduledPool.shutdown();
			mSingleThreadScheduledPool = null;
		}
		ReportManagerFactory.release();
	}

}
