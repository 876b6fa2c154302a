/*
 * Keeps strings for the React Native side in one private SharedPreferences file named by a
 * constant. Every method reopens that file through getSp, so callers need only a Context and no
 * setup call.
 */
package com.meituan.retailb.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.meituan.retailb.android.util.Constants;

/**
 * desc   :RN本地存储
 */

public class RnSPDataStorage {
    private RnSPDataStorage() {

    }

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(Constants.SharedPreferences.RN_COMMON_DATA_STORAGE_SP_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // put already sees the value.
        getSp(context).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key) {
        // A missing key yields "", as in the memory store.
        return getSp(context).getString(key, "");
    }

    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }

    public static void clear(Context context) {
        getSp(context).edit().clear().apply();
    }
}
