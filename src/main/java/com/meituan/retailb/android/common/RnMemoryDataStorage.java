/*
 * Keeps string pairs in one process-wide HashMap behind a lazily built holder instance, so a value
 * put by one caller can be read by any other until removed, cleared or the process ends.
 */
package com.meituan.retailb.android.common;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * desc   :RN内存存储
 */

public class RnMemoryDataStorage {
    public Map<String, String> mDataMap = new HashMap<>();

    private RnMemoryDataStorage() {

    }

    public static RnMemoryDataStorage getIns() {
        return InsHolder.mIns;
    }

    public void put(String key, String value) {
        // An empty key or value is ignored, so an empty string cannot overwrite a stored value;
        // remove must be used.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            mDataMap.put(key, value);
        }
    }

    public String get(String key) {
        String value = mDataMap.get(key);
        // A missing key reads as an empty string, never null.
        return value == null ? "" : value;
    }

    public void clear() {
        mDataMap.clear();
    }

    public void remove(String key) {
        if (!TextUtils.isEmpty(key)) {
            mDataMap.remove(key);
        }
    }

    private static class InsHolder {
        private static RnMemoryDataStorage mIns = new RnMemoryDataStorage();
    }
}
