/*
 * Sends SDK log output through android.util.Log at the matching level, gated by one shared flag. A
 * single enable call turns output on or off for every tag at once.
 */
package com.meituan.android.common.performance.utils;

import android.util.Log;

/**
 * SDK log output. Off until enable(true) (PerformanceManager.enableDebug); while off nothing is
 * written.
 */
public class LogUtil {

    /**
     * Volatile, so a change made on one thread shows at once in logs written from other threads,
     * such as the sampling thread.
     */
    private static volatile boolean sEnable = false;

    public static void enable(boolean enable) {
        sEnable = enable;
    }

    public static void d(String tag, String msg) {
        if (sEnable) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnable) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnable) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sEnable) {
            Log.e(tag, msg, tr);
        }
    }
}
