/*
 * Collects metric series and string tags in memory and posts them as one JSON report over HTTP.
 * The constructor seeds the tags with appId, a version derived from the package info, and
 * platform; addValues and addTags then add or replace entries by key. send checks the three
 * identity fields, builds the URL and hands a task to a pool shared by every instance. That task
 * reads both maps on the pool thread, builds the body and posts it. Nothing clears the maps, so a
 * later send reposts every entry that is still held.
 */
package com.dianping.monitor.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricMonitorService implements MetricMonitor {

    private static final String TAG = "MetricMonitorService";

    /**
     * Copied once, when the class is initialised, so later changes to BaseMonitorService.DEBUG are
     * not seen here.
     */
    static boolean DEBUG = BaseMonitorService.DEBUG;

    /**
     * Static, so every instance shares it. With an unbounded LinkedBlockingQueue a
     * ThreadPoolExecutor never grows past its 3 core threads; extra tasks wait in the queue.
     */
    private static Executor executor = new ThreadPoolExecutor(3, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Sent as the v query parameter of the URL, not inside the JSON body.
     */
    private static final int Version = 1;//协议版本号

    private static final int PLATFORM = 1;//android平台

    private static final String METRIX_URL = "http://metrics.example/broker-service/api/metric";

    private String appId;
    private String version;
    private String platform;

    /**
     * Sent as the tags object. It already holds appId, version and platform, so addTags with one
     * of those keys overwrites them.
     */
    private Map<String, String> customTags = new HashMap<String, String>();

    /**
     * Sent as the kvs object, where each key maps to a JSON array of numbers.
     */
    private Map<String, List<Float>> customKvs = new HashMap<String, List<Float>>();

    public MetricMonitorService(String appid, Context context) {
        appId = appid;
        platform = String.valueOf(PLATFORM);
        version = "" + getVersionCode(context);
        customTags.put("appId", appId);
        customTags.put("version", version);
        customTags.put("platform", platform);

    }

    /**
     * Returns 0 only if the package info itself cannot be read.
     */
    private int getVersionCode(Context ctx) {
        int back = 0;
        try {
            String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            String digits;
            try {
                //是否有.
                digits = versionName.replace(".", "");
                back = new Integer(digits);
            } catch(Exception e) {
                e.printStackTrace();
                back = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return back;
    }

    @Override
    public void addValues(String key, List<Float> value) {
        // Only the empty string is rejected. A repeated key replaces the earlier list.
        if(!("".equals(key)))
            customKvs.put(key, value);
    }

    @Override
    public void addTags(String key, String value) {
        if(!("".equals(key)))
            customTags.put(key, value);
    }

    /**
     * Runs on the executor thread, so it reflects the maps at the moment the task runs, not when
     * send() was called. The JSON is form-encoded as the value of data. Returns null, after printing
     * the cause, if building fails; the write in send() then throws and ends up in its catch.
     */
    private byte[] getSendData() {
        byte[] temp = null;
        StringBuffer str = null;

        JSONObject object = new JSONObject();
        try {
            // The helpers return null for an empty map, and org.json's put with a null value
            // leaves the key out, so kvs or tags is omitted rather than sent as {}.
            JSONObject kvs = getJsonObjectByMap(customKvs);
            object.put("kvs", kvs);
            JSONObject tags = getJsonObjectByMapString(customTags);
            object.put("tags", tags);
            // Timestamp in whole seconds, so 1700000000999 ms becomes 1700000000.
            long ts = System.currentTimeMillis()/1000;
            object.put("ts", ts);
            System.out.println(object.toString());
            str = new StringBuffer();
            // The JSON is URL-encoded, so quotes and braces in {"ts":1} travel as %22 and %7B.
            str.append("data=").append(URLEncoder.encode(object.toString(), "UTF-8"));
            temp = str.toString().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
       return temp;
    }

    private JSONObject getJsonObjectByMapString(Map<String, String> map) throws JSONException {
        JSONObject obj = null;
        if(map!=null && !map.isEmpty()){
            obj = new JSONObject();
            Set<Map.Entry<String, String>> set = map.entrySet();
            for(Iterator<Map.Entry<String, String>> iterator = set.iterator(); iterator.hasNext(); ){
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                obj.put(key,value);
            }
        }
        return obj;
    }

    private JSONObject getJsonObjectByMap(Map<String, List<Float>> map) throws JSONException {
        JSONObject obj = null;
        if(map!=null && !map.isEmpty()){
            obj = new JSONObject();
            Set<Map.Entry<String, List<Float>>> set = map.entrySet();
            for(Iterator<Map.Entry<String, List<Float>>> iterator = set.iterator(); iterator.hasNext(); ){
                Map.Entry<String, List<Float>> entry = iterator.next();
                String key = entry.getKey();
                JSONArray value = getJsonArrayByFloatList(entry.getValue());
                obj.put(key,value);
            }
        }
        return obj;
    }

    /**
     * A null or empty list yields null, and the key is then dropped from kvs.
     */
    private JSONArray getJsonArrayByFloatList(List<Float> item) {
        JSONArray jArray = null;
        if(item!=null && !item.isEmpty()){
            jArray = new JSONArray();
            for(Float i : item){
                // Widening to double keeps the float's binary value, so 0.1f is sent as
                // 0.10000000149011612.
                double d = i;
                try {
                    jArray.put(d);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jArray;
    }

    @Override
    public void send() {
            // version is never empty because it is built from an int. A null or empty appId makes
            // send do nothing, with no log.
            if (!TextUtils.isEmpty(appId)
                    && !TextUtils.isEmpty(version)
                    && !TextUtils.isEmpty(platform)) {
                StringBuilder strBuilder = new StringBuilder();
                // For appId demo this gives METRIX_URL?p=demo&v=1. appId is appended as it stands,
                // without encoding.
                strBuilder.append(METRIX_URL).append("?").append("p=")
                        .append(appId).append("&v=").append(Version);

                final String tempUrl = strBuilder.toString();
                // 发送数据
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        URL u = null;
                        HttpURLConnection c = null;
                        OutputStream outputStream = null;
                        InputStream inputStream = null;

                        try {
                            u = new URL(tempUrl);
                            c = (HttpURLConnection)u.openConnection();
                            // Only the read timeout is set here, at 15 seconds.
                            c.setReadTimeout(15000);
                            c.setDoInput(true);
                            c.setDoOutput(true);
                            c.setRequestMethod("POST");
                            // Built here, so values added after send() but before the task runs
                            // are included.
                            byte[] data = getSendData();
                            outputStream = c.getOutputStream();
                            outputStream.write(data);
                            // For error statuses HttpURLConnection.getInputStream throws, so those
                            // responses end up in the catch rather than the else branch.
                            inputStream = c.getInputStream();
                            int code = c.getResponseCode();
                            c.disconnect();
                            // Integer division puts 200 to 299 in the success branch, so 204 / 100
                            // is 2.
                            boolean succeed = code / 100 == 2;
                            if(succeed) {
                                if(DEBUG){
                                    Log.d(TAG, "Metric report send success");
                                }
                            } else {
                                if(DEBUG){
                                    Log.e(TAG, "Failed to send Metric report");
                                }
                            }
                        } catch (Exception e) {
                            if(DEBUG){
                                Log.e(TAG, "Failed to send Metric report");
                            }
                        } finally {
                            if(outputStream!=null){
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(inputStream!=null){
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(c!=null){
                                c.disconnect();
                            }
                        }
                    }
                });
            }

    }
}
