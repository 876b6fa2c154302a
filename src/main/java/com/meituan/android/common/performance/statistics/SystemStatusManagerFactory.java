/*
 * Lazily creates and holds one SystemStatusManager, exposed through its interface.
 */
package com.meituan.android.common.performance.statistics;

/**
 * SystemStatusManager实例化工厂
 */
public class SystemStatusManagerFactory {
    /**
     * Volatile so double-checked locking publishes a fully built manager.
     */
    private static volatile ISystemStatusManager mInstance;

    public static ISystemStatusManager getInstance() {
        if (mInstance == null) {
            synchronized (SystemStatusManagerFactory.class) {
                if (mInstance == null) {
                    mInstance = new SystemStatusManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 释放资源
     */
    public static void release() {
        // Requires getInstance to have been called first; afterwards the next getInstance builds a
        // new manager.
        mInstance.release();
        mInstance = null;
    }
}
