/*
 * Holds one memory sample and turns it into a JSON timer record. Callers fill offset and val
 * through the setters before toJson reads them; a field never set is sent as 0.
 */
package com.meituan.android.common.performance.statistics.memory;

import com.meituan.android.common.performance.statistics.Entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One memory sample: used heap in KiB, taken offset milliseconds after the configured start time.
 */
public class MemoryEntity extends Entity {
    /**
     * Milliseconds since the configured start time; it is sent as a tag, not as a metric.
     */
    private long offset;
    /**
     * A whole number, unlike the double rate in CpuEntity.
     */
    private long val;

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setVal(long val) {
        this.val = val;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // The layout matches the CPU record except for the metric key, so both kinds of sample
        // share one record shape.
        try {
            // Produces {"type":"timer","metrics":{"mobile.memory":val},"tags":{"offset":offset}}.
            object.put("type", "timer");
            JSONObject metricsObject = new JSONObject();
            metricsObject.put("mobile.memory", val);
            object.put("metrics", metricsObject);

            JSONObject tagsObject = new JSONObject();
            tagsObject.put("offset", offset);
            object.put("tags", tagsObject);
        } catch (JSONException e) {

        }
        return object;
    }
}
