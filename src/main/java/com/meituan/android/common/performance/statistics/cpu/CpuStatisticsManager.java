/*
 * Lazily created singleton that owns one CpuStatistics and forwards the ISystemStatusManager
 * lifecycle to it. getCpuRate gives a direct reading that bypasses the cache. release stops and
 * releases the statistics and drops the singleton, so the next getInstance builds a fresh manager
 * whose CpuStatistics needs init again.
 */
package com.meituan.android.common.performance.statistics.cpu;

import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.statistics.ISystemStatusManager;

/**
 * cpu 信息统计管理类
 */
public class CpuStatisticsManager implements ISystemStatusManager {
    private static CpuStatisticsManager mInstance;
    private boolean mInit = false;
    private CpuStatistics cpuStatistics;

    public static CpuStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (CpuStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new CpuStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    public CpuStatisticsManager() {
        mInit = false;
        cpuStatistics = new CpuStatistics();
    }

    @Override
    public void init() {
        cpuStatistics.init();
        mInit = true;
    }

    @Override
    public void start() {
        cpuStatistics.start();
    }

    @Override
    public void release() {
        cpuStatistics.stop();
        cpuStatistics.release();
        mInit = false;
        mInstance = null;
    }

    @Override
    public void stopWithConfig() {
        // Releases only when the server config has CPU collection turned off; otherwise nothing
        // happens.
        if (!Configuration.getInstance().getConfig().isCpu()) {
            release();
        }
    }

    /*
    * 获取 cpu 使用率
    * */
    public double getCpuRate(){
      return cpuStatistics.getCpuRate();
    }
}
