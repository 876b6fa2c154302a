/*
 * Runs localSerialize for each submitted URL-keyed PerfData map on its own single background
 * thread, one map at a time in submit order. release shuts the pool down and clears it, after
 * which startSerialize drops any further maps.
 */
package com.meituan.android.common.performance.serialize;

import com.meituan.android.common.performance.report.PerfData;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地数据存储
 */
class LocalSerializeManager {

    private static final String LOG_TAG = "LocalSerializeManager";

    private ExecutorService singlePool = Executors.newSingleThreadExecutor();

    public void startSerialize(final Map<String/*url*/, ArrayList<PerfData>> data) {

        // The field is null after release, so later calls return instead of submitting.
        if (singlePool == null || singlePool.isShutdown()) {
            return;
        }


        singlePool.submit(new Runnable() {
            @Override
            public void run() {
                localSerialize(data);
            }
        });
    }

    private void localSerialize(final Map<String/*url*/, ArrayList<PerfData>> data) {

    }

    public void release() {
        if (singlePool != null) {
            singlePool.shutdown();
        }
        singlePool = null;
    }
}
