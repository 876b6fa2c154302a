/*
 * Sends collected performance data and stored crash records to the reporting service from one
 * background thread. startSerialize flattens each key's records into one JSON payload per key,
 * while startCrashReport queues the crash-log upload and the upload of data saved at crash time.
 * Every upload task joins the same single-thread queue, so tasks run one at a time in submission
 * order. Each payload pairs its array with the current environment object. After release, later
 * calls submit nothing.
 */
package com.meituan.android.common.performance.serialize;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.common.ConfigurationManager;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.report.PerfData;
import com.meituan.android.common.performance.utils.AppUtil;
import com.meituan.android.common.performance.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NetSerializeManager {

    private static final String LOG_TAG = "NetSerializeManager";
    private static final String WIFI = "WIFI";
    /**
     * Holds the only worker thread for uploads; it is set to null by release, and every submit
     * path checks for that first.
     */
    private ExecutorService singlePool = Executors.newSingleThreadExecutor();

    /**
     * Returns at once; the upload happens later on the worker thread. The map is read from that
     * thread, so the caller should not change it after the call.
     */
    public void startSerialize(final Map<String, ArrayList<PerfData>> data) {
        if (singlePool != null && !singlePool.isShutdown()) {
            singlePool.submit(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(PerformanceManager.LOG_TAG, "启动统计数据上报");
                    JSONObject obj;
                    JSONObject envObj;
                    JSONArray jsonArray;

                    // The environment is read once per task, and every key in this batch gets the
                    // same object.
                    envObj = ConfigurationManager.getEnvironment().getEnvironment();

                    // Each map key produces one separate request, and the key itself is passed to
                    // NetReport.report as the report target.
                    for (String key : data.keySet()) {
                        obj = new JSONObject();
                        jsonArray = new JSONArray();

                        ArrayList<PerfData> perfDataAry = data.get(key);
                        // Flattens all records under one key. For example, two PerfData whose
                        // mData hold 2 and 3 objects give a JSONArray of 5.
                        for (PerfData perfData : perfDataAry) {
                            for (int i = 0; i < perfData.mData.length(); ++i) {
                                try {
                                    jsonArray.put(perfData.mData.getJSONObject(i));
                                } catch (JSONException e) {

                                }
                            }
                        }

                        try {
                            obj.put(Constants.KeyNode.KEY_TSD, jsonArray);
                            obj.put(Constants.KeyNode.KEY_ENV, envObj);
                        } catch (JSONException e) {

                        }

                        NetReport.report(key, obj.toString());
                    }
                }
            });
        }
    }

    /**
     * Uploads stored crash logs under KEY_LOGS with the environment. An empty store or a store
     * with no parseable entries sends nothing.
     */
    private void reportCrash() {
        if (singlePool != null && !singlePool.isShutdown()) {
            singlePool.submit(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(PerformanceManager.LOG_TAG, "crash数据上报开始");

                    List<String> crashList = CrashDao.getCrashData();

                    if (crashList == null || crashList.size() == 0) {
                        LogUtil.d(PerformanceManager.LOG_TAG, "crash数据不存在");
                        return;
                    }

                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();

                    addCrashData(crashList, jsonArray);

                    // Checked after parsing, because every stored string may fail to parse even
                    // when the list itself is not empty.
                    if (jsonArray.length() != 0) {
                        JSONObject envObj;

                        try {
                            jsonObject.put(Constants.KeyNode.KEY_LOGS, jsonArray);
                        } catch (JSONException e) {

                        }

                        envObj = ConfigurationManager.getEnvironment().getEnvironment();
                        try {
                            jsonObject.put(Constants.KeyNode.KEY_ENV, envObj);
                        } catch (JSONException e) {

                        }
                        NetReport.report("https://collector.example/api/collect", jsonObject.toString());
                        LogUtil.d(PerformanceManager.LOG_TAG, "crash数据上报完毕");
                    }
                }
            });

        }
    }

    /**
     * Works like reportCrash, but reads CrashDataContentDao and places the array under KEY_TSD
     * instead of KEY_LOGS.
     */
    private void reportLocalData() {
        if (singlePool != null && !singlePool.isShutdown()) {
            singlePool.submit(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(PerformanceManager.LOG_TAG, "crash时性能数据上报开始");

                    List<String> crashList = CrashDataContentDao.getContent();

                    if (crashList == null || crashList.size() == 0) {
                        LogUtil.d(PerformanceManager.LOG_TAG, "crash时性能数据不存在");
                        return;
                    }

                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();

                    addCrashData(crashList, jsonArray);

                    if (jsonArray.length() != 0) {

                        try {
                            jsonObject.put(Constants.KeyNode.KEY_TSD, jsonArray);
                        } catch (JSONException e) {

                        }

                        JSONObject envObj;
                        envObj = ConfigurationManager.getEnvironment().getEnvironment();
                        try {
                            jsonObject.put(Constants.KeyNode.KEY_ENV, envObj);
                        } catch (JSONException e) {

                        }

                        NetReport.report("https://collector.example/api/collect", jsonObject.toString());
                        LogUtil.d(PerformanceManager.LOG_TAG, "crash时性能数据上报完毕");
                    }
                }
            });

        }
    }

    /**
     * Parses each stored string into a JSONObject and appends it. Unparseable strings are skipped,
     * so ["{\"a\":1}", "x"] adds one object. Null or empty input leaves the array unchanged.
     */
    private void addCrashData(List<String> crashList, JSONArray jsonArray) {

        if (crashList == null || crashList.size() == 0 || jsonArray == null) {
            return;
        }

        JSONObject json;

        for (String crashData : crashList) {
            json = null;
            try {
                json = new JSONObject(crashData);
                if (json == null) {
                    continue;
                }
            } catch (JSONException e) {
            } finally {
                if (json != null) {
                    jsonArray.put(json);
                }
            }
        }
    }

    /**
     * The Wi-Fi setting only gates the crash-log upload; reportLocalData is always queued. Because
     * both tasks share one thread, the crash logs go out before the local data.
     */
    public void startCrashReport() {
        boolean isReport = true;
        if (Configuration.getInstance().getConfig().isCrashWifi()) {
            if (!WIFI.equals(AppUtil.getNetWorkType(PerformanceManager.getContext()))) {
                isReport = false;
            }
        }
        if (isReport) {
            reportCrash();
        }
        reportLocalData();
    }

    /**
     * shutdown() still runs tasks that were already queued, and nulling the field turns later
     * submit calls into no-ops.
     */
    public void release() {
        if (singlePool != null) {
            singlePool.shutdown();
        }
        singlePool = null;
    }

}
