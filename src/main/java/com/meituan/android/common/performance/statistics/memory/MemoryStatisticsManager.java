/*
 * Exposes a single MemoryStatistics through the ISystemStatusManager lifecycle. init sets its
 * cache key, start begins sampling, and release stops it, calls its release and clears the
 * singleton, so a later getInstance builds a new manager. stopWithConfig releases only when the
 * config has memory collection turned off.
 */
package com.meituan.android.common.performance.statistics.memory;

import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.statistics.ISystemStatusManager;

public class MemoryStatisticsManager implements ISystemStatusManager {

    private static MemoryStatisticsManager mInstance;

    private boolean mInit = false;
    MemoryStatistics memoryStatistics = new MemoryStatistics();

    public static MemoryStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (MemoryStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new MemoryStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    public MemoryStatisticsManager() {
        mInit = false;
        memoryStatistics = new MemoryStatistics();
    }

    @Override
    public void init() {
        memoryStatistics.init();
        mInit = true;
    }

    @Override
    public void start() {
        memoryStatistics.start();
    }

    @Override
    public void release () {
        memoryStatistics.stop();
        memoryStatistics.release();
        mInit = false;
        mInstance = null;
    }

    @Override
    public void stopWithConfig() {
        if (!Configuration.getInstance().getConfig().isMemory()) {
            // Releasing also clears mInstance, so this manager stops being the shared instance.
            release();
        }
    }

    public long getCurrentUseMemorySize() {
        // Reads the current used heap in KiB directly, whether or not sampling is running.
        return memoryStatistics.getCurrentUseMemorySize();
    }
}
