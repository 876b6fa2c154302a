/*
 * Exposes two key/value stores to JavaScript as the module CommonDataStorageModule: the memory
 * methods go to the shared RnMemoryDataStorage, which lasts only while the process runs, and the
 * local methods go to RnSPDataStorage with the application context. Reads answer through a
 * callback, and every method only passes its arguments on.
 */
package com.meituan.retailb.android.module;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.meituan.retailb.android.common.RnMemoryDataStorage;
import com.meituan.retailb.android.common.RnSPDataStorage;

/**
 * desc   :RN内存及本地数据存储
 */

public class CommonDataStorageModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mReactContext;

    public CommonDataStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "CommonDataStorageModule";
    }

    /**
     * 一些多页面数据共享，进行内存存储
     *
     * @param key
     * @param data
     */
    @ReactMethod
    public void putMemoryDataByKey(String key, String data) {
        // An empty key or data is ignored by the store, so it cannot be used to clear a value.
        RnMemoryDataStorage.getIns().put(key, data);
    }

    @ReactMethod
    public void getMemoryDataByKey(String key, Callback callback) {
        // Without a callback nothing is read; a missing key is answered with an empty string.
        if (callback != null) {
            String value = RnMemoryDataStorage.getIns().get(key);
            callback.invoke(value);
        }
    }

    @ReactMethod
    public void clearMemoryDataByKey(String key) {
        RnMemoryDataStorage.getIns().remove(key);
    }

    @ReactMethod
    public void clearAllMemoryData() {
        RnMemoryDataStorage.getIns().clear();
    }

    /**
     * 一些多页面共享数据，进行本地存储
     *
     * @param key
     * @param data
     */
    @ReactMethod
    public void putLocalDataByKey(String key, String data) {
        RnSPDataStorage.put(mReactContext, key, data);
    }

    @ReactMethod
    public void getLocalDataByKey(String key, Callback callback) {
        // Without a callback nothing is read; the callback gets whatever RnSPDataStorage returns.
        if (callback != null) {
            String value = RnSPDataStorage.get(mReactContext, key);
            callback.invoke(value);
        }
    }

    @ReactMethod
    public void clearLocalDataByKey(String key) {
        RnSPDataStorage.remove(mReactContext, key);
    }

    @ReactMethod
    public void clearAllLocalData() {
        RnSPDataStorage.clear(mReactContext);
    }
}
