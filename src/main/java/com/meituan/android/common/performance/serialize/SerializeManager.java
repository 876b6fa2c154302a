/*
 * Facade that passes regular performance data and crash-report requests to NetSerializeManager,
 * and crash data to CrashSerializeManager. release shuts down the network uploader first, then
 * closes and releases the cache database helper.
 */
package com.meituan.android.common.performance.serialize;

import com.meituan.android.common.performance.report.PerfData;

import java.util.ArrayList;
import java.util.Map;

public class SerializeManager {
    private static final String LOG_TAG = "SerializeManager";

    private NetSerializeManager mNetSerializeManager;
    private CrashSerializeManager mCrashSerializeManager;

    public SerializeManager() {
        mNetSerializeManager = new NetSerializeManager();
        mCrashSerializeManager = new CrashSerializeManager();
    }

    public void startSerialize(Map<String, ArrayList<PerfData>> data) {
        mNetSerializeManager.startSerialize(data);
    }

    /**
     * Hands a crash record and its attached records to the crash serializer; nothing is uploaded
     * here.
     */
    public void startCrashSerialize(PerfData crashData, ArrayList<PerfData> attachedData) {
        mCrashSerializeManager.startSerialize(crashData, attachedData);
    }

    public void startCrashReport() {
        mNetSerializeManager.startCrashReport();
    }

    /**
     * The upload executor is shut down before the database helper is closed.
     */
    public void release() {
        mNetSerializeManager.release();
        CacheDBHelper.getInstance().close();
        CacheDBHelper.release();
    }

}
