/*
 * Singleton wrapper that builds CrashStatistics with the context from PerformanceManager and
 * forwards init, start and release to it. stopWithConfig is empty, so server config does not
 * switch crash capture off through this class; only release does.
 */
package com.meituan.android.common.performance.statistics.crash;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.statistics.ISystemStatusManager;

/**
 * crash 信息统计管理类
 */
public class CrashStatisticsManager implements ISystemStatusManager{
    private static CrashStatisticsManager mInstance;
    private boolean mInit = false;
    private CrashStatistics crashStatistics;

    public static CrashStatisticsManager getInstance(){
        if(mInstance == null){
            synchronized (CrashStatisticsManager.class){
                if(mInstance == null){
                    mInstance = new CrashStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    private CrashStatisticsManager(){
        mInit = false;
        // The context is read once, when the first getInstance builds the manager.
        crashStatistics = new CrashStatistics(PerformanceManager.getContext());
    }

    @Override
    public void init() {
        mInit = true;
        crashStatistics.init();
    }

    @Override
    public void start() {
        crashStatistics.start();
    }

    @Override
    public void release() {
        crashStatistics.stop();
        crashStatistics.release();
        mInit = false;
        // After release, getInstance creates a new manager and CrashStatistics, which need init
        // before start.
        mInstance = null;
    }

    @Override
    public void stopWithConfig() {

    }
}
