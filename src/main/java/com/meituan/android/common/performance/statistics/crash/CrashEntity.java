/*
 * Holds one crash report and renders it as JSON, with type "crash", ts and crashId at the top
 * level. The stack text goes under tags.log, and the version name and activity name go under
 * optionalTags.
 */
package com.meituan.android.common.performance.statistics.crash;

import com.meituan.android.common.performance.statistics.Entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * crash 数据
 * ts 数据时间点
 * crashId  此次crash数据索引
 * log crash 堆栈
 * <p>
 * appVersion 应用版本
 * crashActivityName crash时的activity
 */
public class CrashEntity extends Entity{

    private String crashId;
    /**
     * CrashStatistics stores whole seconds here, not milliseconds.
     */
    private long ts;
    private String log;
    private String appVersion;
    private String crashActivityName;

    public void setCrashId(String crashId) {
        this.crashId = crashId;
    }

    public String getCrashId() {
        return crashId;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public long getTs() {
        return ts;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setCrashActivityName(String crashActivityName) {
        this.crashActivityName = crashActivityName;
    }

    public String getCrashActivityName() {
        return crashActivityName;
    }

    @Override
    public JSONObject toJson() {
        // With org.json, putting a null value removes the key, so a null crashId, log, version or
        // activity name is simply absent from the output rather than written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("type", "crash");
            json.put("ts",getTs());
            json.put("crashId", getCrashId());

            JSONObject tagJson = new JSONObject();
            tagJson.put("log", getLog());
            json.put("tags",tagJson);

            JSONObject optionalTagsJson = new JSONObject();
            optionalTagsJson.put("versionName",getAppVersion());
            optionalTagsJson.put("activityName",getCrashActivityName());
            json.put("optionalTags",optionalTagsJson);

        } catch (JSONException e) {
            // empty
        }

        return json;
    }
}
