/*
 * Stores string settings that several processes read and write, such as pushToken and hwPushToken.
 * Each access asks the context again for the file in multi-process mode instead of holding one
 * SharedPreferences object. Writes use commit, so the value is on disk when setString returns. The
 * application context is kept when there is one.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送服务在多个进程间共享的配置（pushToken、hwPushToken、pushEnv 等）。
 * 每次读取都重新打开 MODE_MULTI_PROCESS 的 SharedPreferences，使其它进程写入的值能被读到；
 * 写入用 commit 立即落盘。
 */
public class ProcessSafePreferences {

    private static final String PREFS_NAME = "dppush_process_safe";

    private final Context mContext;

    private ProcessSafePreferences(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ProcessSafePreferences getDefault(Context context) {
        return new ProcessSafePreferences(context);
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public synchronized String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public synchronized void setString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
