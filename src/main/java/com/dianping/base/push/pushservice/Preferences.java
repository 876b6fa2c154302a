/*
 * Wraps one private SharedPreferences file for string values used inside the push service process,
 * such as the push tag and the list of received message ids. A new wrapper is made on each
 * getDefault call, and writes go through apply, so they are saved in the background.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送服务自己进程内使用的配置（如 pushTag、已收到的消息 id）。
 */
public class Preferences {

    private static final String PREFS_NAME = "dppush";

    private final SharedPreferences mPrefs;

    private Preferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Preferences getDefault(Context context) {
        return new Preferences(context);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
