/*
 * Owns the crash, CPU and memory statistics, keyed by each one's getKey. init builds and
 * initializes all three, start starts each, and release stops and releases each before releasing
 * the cache factory. stopWithConfig removes the CPU or memory statistic when the configuration
 * turns it off, while crash statistics stay until release. The map is a plain HashMap, so the
 * order in which the statistics start or stop is not fixed.
 */
package com.meituan.android.common.performance.statistics;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.statistics.cpu.CpuStatistics;
import com.meituan.android.common.performance.statistics.crash.CrashStatistics;
import com.meituan.android.common.performance.statistics.memory.MemoryStatistics;

import java.util.HashMap;
import java.util.Map;

class SystemStatusManager implements ISystemStatusManager {

    //管理实体
    private Map<String, AbstractSystemStatusStatistics> mStatisticsMap;

    public SystemStatusManager() {
        mStatisticsMap = new HashMap<String, AbstractSystemStatusStatistics>();
    }

    /**
     * Each statistic is initialized before it is stored; init should run once, because a second
     * call replaces the map entries with new instances.
     */
    @Override
    public void init() {
        //初始化Crash统计类
        CrashStatistics crashStatistics = new CrashStatistics(PerformanceManager.getContext());
        crashStatistics.init();
        mStatisticsMap.put(crashStatistics.getKey(), crashStatistics);

        //初始化Cpu统计类
        CpuStatistics cpuStatistics = new CpuStatistics();
        cpuStatistics.init();
        mStatisticsMap.put(cpuStatistics.getKey(), cpuStatistics);

        //初始化Memory统计类
        MemoryStatistics memoryStatistics = new MemoryStatistics();
        memoryStatistics.init();
        mStatisticsMap.put(memoryStatistics.getKey(), memoryStatistics);
    }

    @Override
    public void start() {
        for (String str : mStatisticsMap.keySet()) {
            final AbstractSystemStatusStatistics s = mStatisticsMap.get(str);
            s.start();
        }
    }

    @Override
    public void release() {
        // Each entry is stopped before its release, and the cache factory is released only after
        // all of them.
        for (String str : mStatisticsMap.keySet()) {
            final AbstractSystemStatusStatistics s = mStatisticsMap.get(str);
            s.stop();
            s.release();
        }
        CacheManagerFactory.release();
    }

    /**
     * The lookup uses class names as keys, which matches only when getKey returns the class name.
     */
    @Override
    public void stopWithConfig() {
        if (!Configuration.getInstance().getConfig().isCpu()) {
            stopWithKey(CpuStatistics.class.getName());
        }
        if (!Configuration.getInstance().getConfig().isMemory()) {
            stopWithKey(MemoryStatistics.class.getName());
        }
    }

    /**
     * Requires the key to be present. Once removed, start and release skip that statistic.
     */
    private void stopWithKey(String key) {
        final AbstractSystemStatusStatistics statistics = mStatisticsMap.get(key);
        statistics.stop();
        statistics.release();
        mStatisticsMap.remove(key);
    }
}
