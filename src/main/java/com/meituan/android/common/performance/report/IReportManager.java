/*
 * Contract for a report manager that takes named entity caches, sends or stores their data,
 * handles crash reporting, and frees its resources on release.
 */
package com.meituan.android.common.performance.report;

import com.meituan.android.common.performance.cache.ICache;
import com.meituan.android.common.performance.statistics.Entity;

import java.util.Map;

public interface IReportManager {

    /**
     * 单纯缓存和上报
     */
    void startReport(Map<String, ICache<Entity>> cacheMap);

    /**
     * crash上报
     */
    void startCrashReport();

    /**
     * crash数据提取和存储
     */
    void startCrashStorage(Map<String, ICache<Entity>> cacheMap);


    void release();
}
