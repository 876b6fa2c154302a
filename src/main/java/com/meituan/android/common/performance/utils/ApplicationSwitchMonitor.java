package com.meituan.android.common.performance.utils;

/**
 * Told by ActivityUtil when the application's first activity becomes visible (foreground) and when
 * its last visible activity stops (background).
 */
public interface ApplicationSwitchMonitor {

    void applicationEnterForeground();

    void applicationEnterBackground();
}
