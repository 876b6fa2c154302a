package com.meituan.android.common.performance.statistics.LoadingTime;

/**
 * One page load measurement: start() marks its beginning, end() stores it.
 */
interface ILoadingTimeStatistics {

    void start();

    void end();
}
