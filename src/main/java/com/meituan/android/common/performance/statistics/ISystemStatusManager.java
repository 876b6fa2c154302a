package com.meituan.android.common.performance.statistics;

/**
 * Manager of one or more system status statistics: init registers their caches, start runs them,
 * release stops and drops them, stopWithConfig releases what the server config switched off.
 */
public interface ISystemStatusManager {

    void init();

    void start();

    void release();

    void stopWithConfig();
}
