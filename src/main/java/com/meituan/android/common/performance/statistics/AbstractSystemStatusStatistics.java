package com.meituan.android.common.performance.statistics;

/**
 * A statistic that runs between start() and stop(). The base has nothing to run: start and stop
 * return true and isRunning is false; subclasses override what they sample.
 */
public abstract class AbstractSystemStatusStatistics extends AbstractStatisticsEntity {

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public boolean isRunning() {
        return false;
    }
}
