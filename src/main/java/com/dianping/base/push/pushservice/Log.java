/*
 * Forwards to android.util.Log only when the call's level constant is at least the global LEVEL
 * threshold, so one field switches all output on or off. The default of Integer.MAX_VALUE
 * suppresses every level. Push.init lowers LEVEL to VERBOSE in debug environments and restores
 * MAX_VALUE otherwise. Overloads without a tag log under TAG_DEFAULT.
 */
package com.dianping.base.push.pushservice;

/**
 * 日志类，覆盖android.util.Log功能，增加日志开关
 * 
 */
public class Log {

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Levels at or above this value are printed. For example, with LEVEL = 4 (INFO), i, w and e
     * print while v and d are dropped.
     */
    public static int LEVEL = Integer.MAX_VALUE;
    // tag used by the overloads that take no tag
    private static String TAG_DEFAULT = "dppush";

    /**
     * Uses the same comparison as the methods below. isLoggable(WARN) with LEVEL = VERBOSE gives 5
     * >= 2, which is true, and with the default MAX_VALUE every level gives false.
     */
    public static boolean isLoggable(int level) {
        return level >= LEVEL;
    }

    public static void v(String tag, String msg) {
        if (VERBOSE >= LEVEL) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (VERBOSE >= LEVEL) {
            android.util.Log.v(tag, msg, tr);
        }
    }

    public static void v(String msg) {
        if (VERBOSE >= LEVEL) {
            android.util.Log.v(TAG_DEFAULT, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG >= LEVEL) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG >= LEVEL) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void d(String msg) {
        if (DEBUG >= LEVEL) {
            android.util.Log.d(TAG_DEFAULT, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (INFO >= LEVEL) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (INFO >= LEVEL) {
            android.util.Log.i(tag, msg, tr);
        }
    }

    public static void i(String msg) {
        if (INFO >= LEVEL) {
            android.util.Log.i(TAG_DEFAULT, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (WARN >= LEVEL) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (WARN >= LEVEL) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void w(String msg) {
        if (WARN >= LEVEL) {
            android.util.Log.w(TAG_DEFAULT, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (ERROR >= LEVEL) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (ERROR >= LEVEL) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void e(String msg) {
        if (ERROR >= LEVEL) {
            android.util.Log.e(TAG_DEFAULT, msg);
        }
    }

}
