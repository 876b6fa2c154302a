package com.meituan.android.common.performance.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the single thread the SDK's sampling (MonitorThreadM) runs on. The pool is built on first
 * use and again after release.
 */
public class ThreadPoolUtil {

    private static ScheduledExecutorService sPool;

    public static synchronized ScheduledExecutorService getScheduledPool() {
        if (sPool == null || sPool.isShutdown()) {
            sPool = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "PerformanceMonitor");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return sPool;
    }

    /**
     * Shuts the pool: periodic tasks are cancelled and its thread ends.
     */
    public static synchronized void release() {
        if (sPool != null) {
            sPool.shutdown();
            sPool = null;
        }
    }
}
