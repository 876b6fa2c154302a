/*
 * Turns a map of entity caches into PerfData batches and hands them to SerializeManager, either as
 * a normal report grouped by URL key or as a crash snapshot. startReport gathers on one background
 * thread, so reports run one at a time in submit order, while startCrashStorage gathers on the
 * caller's thread. Both read each cache through size, getAllData and its key getters, and copy
 * every entity's toJson into a PerfData. Each passes its result on only when something was
 * gathered. release shuts the pool and the serializer, after which startReport returns without
 * work.
 */
package com.meituan.android.common.performance.report;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.cache.ICache;
import com.meituan.android.common.performance.serialize.SerializeManager;
import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportManagerDefault implements IReportManager {

    //线程池，用于执行上报任务
    private ExecutorService singlePool = Executors.newSingleThreadExecutor();

    private SerializeManager mSerializeManager = new SerializeManager();

    @Override
    public void startReport(final Map<String, ICache<Entity>> cacheMap) {

        // After release the field is null, and a shut-down pool would reject the task, so the call
        // is dropped instead.
        if (singlePool == null || singlePool.isShutdown()) {
            return;
        }

        singlePool.submit(new Runnable() {
            @Override
            public void run() {
                //piece together all caches
                Map<String/*url*/, ArrayList<PerfData>> perfMaps = new HashMap<>();
                for (String key: cacheMap.keySet()) {
                    ICache<Entity> cache = cacheMap.get(key);
                    // Crash caches are left for startCrashStorage, and empty caches are skipped
                    // before any copying.
                    if (cache.isCrashCache() || cache.size() == 0) {
                        continue;
                    }
                    ArrayList<Entity> list = new ArrayList<>();
                    cache.getAllData(list);
                    // Checked again on the copied list, so a cache that gave no entities adds no
                    // PerfData to its URL group.
                    if (list.size() == 0) {
                        continue;
                    }

                    //通过URL对本次待上报的所有业务数据进行分类
                    ArrayList<PerfData> perfDataAry = perfMaps.get(cache.getUrlKey());
                    // Caches that share a URL key share one list, e.g. two caches with the same
                    // getUrlKey end up as two PerfData in one map entry.
                    if (perfDataAry == null) {
                        perfDataAry = new ArrayList<>();
                        perfMaps.put(cache.getUrlKey(), perfDataAry);
                    }

                    PerfData perfData = new PerfData();
                    perfData.mJsonKey = cache.getJsonKey();
                    perfData.mLocalKey = cache.getLocalKey();
                    perfData.mLocalCount = cache.getLocalCacheCount();
                    for (Entity entity : list) {
                        perfData.mData.put(entity.toJson());
                    }
                    perfDataAry.add(perfData);
                }

                // Nothing is serialized when every cache was skipped.
                if (perfMaps.size() != 0) {
                    mSerializeManager.startSerialize(perfMaps);
                }
            }
        });
    }

    @Override
    public void startCrashReport() {
        mSerializeManager.startCrashReport();
    }

    @Override
    public void startCrashStorage(Map<String, ICache<Entity>> cacheMap) {

        // Non-crash caches go into perfDataAry only when their local cache count is above zero,
        // while the crash cache is kept apart in crashPerfData.
        ArrayList<PerfData> perfDataAry = new ArrayList<>();
        PerfData crashPerfData = null;
        for (String key: cacheMap.keySet()) {
            ICache<Entity> cache = cacheMap.get(key);
            if (cache.size() == 0) {
                continue;
            }

            PerfData perfData = null;

            // If more than one cache reports isCrashCache, the last one met in map order becomes
            // crashPerfData.
            if (cache.isCrashCache()) {
                perfData = crashPerfData = new PerfData();
            } else if (cache.getLocalCacheCount() > 0) {
                perfData = new PerfData();
                perfDataAry.add(perfData);
            }

            if (perfData == null) {
                continue;
            }

            perfData.mJsonKey = cache.getJsonKey();
            perfData.mLocalKey = cache.getLocalKey();
            perfData.mLocalCount = cache.getLocalCacheCount();

            ArrayList<Entity> list = new ArrayList<>();
            cache.getAllData(list);
            for (Entity entity : list) {
                perfData.mData.put(entity.toJson());
            }
        }

        // Without a nonempty crash cache nothing is stored, even when other caches had data.
        if (crashPerfData == null) {
            return;
        }

        LogUtil.d(PerformanceManager.LOG_TAG, "crash数据存储");

        mSerializeManager.startCrashSerialize(crashPerfData, perfDataAry);
    }

    @Override
    public void release() {
        // Tasks already submitted still run after shutdown; nulling the field makes later
        // startReport calls return early.
        if (singlePool != null) {
            singlePool.shutdown();
        }
        singlePool = null;

        mSerializeManager.release();
    }

}
