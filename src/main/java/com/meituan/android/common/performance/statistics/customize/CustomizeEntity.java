/*
 * Holds one caller-defined record: the setters store the type and the two maps by reference, and
 * toJson copies the maps into JSON objects only when it runs. A change made to a map after it was
 * set but before toJson therefore shows in the output.
 */
package com.meituan.android.common.performance.statistics.customize;

import com.meituan.android.common.performance.statistics.Entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One customize post: the caller's type with its metrics and tags as given.
 */
public class CustomizeEntity extends Entity {
    private String type;
    /**
     * Each value goes into the JSON through JSONObject's map constructor, keyed by the caller's
     * own keys.
     */
    private Map<String, Object> metrics;
    private Map<String, Object> tags;

    public void setType(String type) {
        this.type = type;
    }

    public void setMetrics(Map<String, Object> metrics) {
        this.metrics = metrics;
    }

    public void setTags(Map<String, Object> tags) {
        this.tags = tags;
    }

    /**
     * Builds a fresh JSONObject on each call from the current field values.
     */
    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // Produces {"type":type,"metrics":{...},"tags":{...}}; null tags give an empty object.
            object.put("type", type);
            object.put("metrics", new JSONObject(metrics));
            object.put("tags", tags == null ? new JSONObject() : new JSONObject(tags));
        } catch (JSONException e) {

        }
        return object;
    }
}
