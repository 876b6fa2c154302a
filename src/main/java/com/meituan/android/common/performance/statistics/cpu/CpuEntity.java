/*
 * Holds one CPU-rate sample and turns it into a JSON timer record. Callers fill offset and val
 * through the setters and then call toJson, which reads both fields at that moment; a field never
 * set is sent as 0.
 */
package com.meituan.android.common.performance.statistics.cpu;

import com.meituan.android.common.performance.statistics.Entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One CPU sample: the process CPU rate in percent, taken offset milliseconds after the configured
 * start time.
 */
public class CpuEntity extends Entity {
    /**
     * Milliseconds since the configured start time; it is sent as a tag, not as a metric.
     */
    private long offset;
    /**
     * Percent value kept exactly as given; no rounding happens here.
     */
    private double val;

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setVal(double val) {
        this.val = val;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // A NaN or infinite val makes the put of mobile.cpu throw, so the object comes back
        // holding only the type key.
        try {
            // Produces {"type":"timer","metrics":{"mobile.cpu":val},"tags":{"offset":offset}}.
            object.put("type", "timer");
            JSONObject metricsObject = new JSONObject();
            metricsObject.put("mobile.cpu", val);
            object.put("metrics", metricsObject);

            JSONObject tagsObject = new JSONObject();
            tagsObject.put("offset", offset);
            object.put("tags", tagsObject);
        } catch (JSONException e) {

        }
        return object;
    }
}
