/*
 * Process-wide registry of LoadingTimeStatistics, one per key, created on first use of that key.
 * The start, end and total-flag calls act at once on the caller's thread. The GUI flag is instead
 * posted to the main looper, so it needs init to have created the Handler and is recorded when the
 * main thread runs it. The key is also the page name stored in each entity. release ends every
 * open measurement, removes the shared cache, and drops the singleton, so a later getInstance
 * starts with an empty map.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoadingTimeStatisticsManager {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully built instance.
     */
    private static volatile LoadingTimeStatisticsManager mInstance;

    private ConcurrentHashMap<String, LoadingTimeStatistics> mStatisticsHashMap;
    private Handler mHandler;
    /**
     * Only isInit reads this flag; the statistics methods do not check it.
     */
    private boolean mInit;

    public LoadingTimeStatisticsManager() {
        mStatisticsHashMap = new ConcurrentHashMap<String, LoadingTimeStatistics>();
    }

    public static LoadingTimeStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (LoadingTimeStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new LoadingTimeStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 释放资源
     */
    public static void release() {
        // getInstance creates a new manager if none exists, so release always has an object to
        // work on.
        LoadingTimeStatisticsManager manager = getInstance();
        if (manager != null) {
            manager.mInit = false;
            LoadingTimeStatistics loadingTimeStatistics = null;
            // Calling end stores every measurement that was started but not yet ended before the
            // cache is removed.
            for (Map.Entry<String, LoadingTimeStatistics> entry : manager.mStatisticsHashMap.entrySet()) {
                loadingTimeStatistics = entry.getValue();
                loadingTimeStatistics.end();
            }
            // all entries share one cache key, so releasing one removes the cache
            if (loadingTimeStatistics != null) {
                loadingTimeStatistics.release();
            }
        }
        mInstance = null;
    }

    /**
     * Must be called before statisticsFlagGuiLoadTime; without the Handler that call does nothing.
     */
    public void init() {
        mInit = true;
        //初始化Handler，Looper放在UI线程
        mHandler = new Handler(Looper.getMainLooper());
    }

    public boolean isInit() {
        return mInit;
    }

    public void statisticsStart(String key) {
        LoadingTimeStatistics statistics = getLoadingTimeStatistics(key);
        statistics.start();
    }

    /**
     * The timestamp is taken when the main thread runs the runnable, after any work already queued
     * on it, not when this method is called.
     */
    public void statisticsFlagGuiLoadTime(final String key) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingTimeStatistics statistics = getLoadingTimeStatistics(key);
                    statistics.flagGuiLoadTime();
                }
            });
        }
    }

    public void statisticsFlagTotalLoadTime(String key) {
        LoadingTimeStatistics statistics = getLoadingTimeStatistics(key);
        statistics.flagTotalLoadTime();
    }

    public void statisticsFlagTotalLoadTime(String key, String tag) {
        LoadingTimeStatistics statistics = getLoadingTimeStatistics(key);
        statistics.flagTotalLoadTime(tag);
    }

    public void statisticsEnd(String key) {
        LoadingTimeStatistics statistics = getLoadingTimeStatistics(key);
        statistics.end();
    }

    /**
     * Creates and initializes an entry lazily. If two threads race, putIfAbsent keeps the first
     * one stored and this call returns that one, discarding its own temporary instance.
     */
    private LoadingTimeStatistics getLoadingTimeStatistics(String key) {
        LoadingTimeStatistics loadingTimeStatistics = mStatisticsHashMap.get(key);
        if (loadingTimeStatistics == null) {
            LoadingTimeStatistics tempStatistics = new LoadingTimeStatistics(key);
            tempStatistics.init();
            loadingTimeStatistics = mStatisticsHashMap.putIfAbsent(key, tempStatistics);
            if (loadingTimeStatistics == null) {
                loadingTimeStatistics = tempStatistics;
            }
        }

        return loadingTimeStatistics;
    }

}
