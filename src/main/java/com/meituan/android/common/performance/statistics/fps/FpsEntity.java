/*
 * Holds one frame-rate result for a named measurement and turns it into JSON for the cache. The
 * average and minimum are capped at 60 when read, and toJson puts them under "metrics" and the
 * name and network type under "tags".
 */
package com.meituan.android.common.performance.statistics.fps;

import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FpsEntity extends Entity {

    private String name;
    private String networkTye;

    private int avgFps;
    private int minFps;

    private static final String TAG = FpsEntity.class.getSimpleName();

    public void setAvgFps(int avgFps) {
        this.avgFps = avgFps;
    }

    public int getAvgFps() {
        // The stored value stays raw, and only the read is capped: a stored 72 reads back as 60,
        // while 45 reads back as 45. toJson reads through these getters, so serialized values
        // never exceed 60.
        return avgFps > 60 ? 60 : avgFps;
    }

    public void setMinFps(int minFps) {
        this.minFps = minFps;
    }

    public int getMinFps() {
        return minFps > 60 ? 60 : minFps;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setNetworkTye(String networkType) {
        this.networkTye = networkType;
    }

    public String getNetworkTye() {
        return networkTye;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "timer");
            JSONObject metrics = new JSONObject();
            metrics.put("mobile.view.avgfps", getAvgFps());
            metrics.put("mobile.view.minfps", getMinFps());
            jsonObject.put("metrics", metrics);
            JSONObject tags = new JSONObject();
            // org.json drops a key whose value is null, so a null name or network type leaves that
            // tag out.
            tags.put("name", getName());
            tags.put("network", getNetworkTye());
            jsonObject.put("tags", tags);
        } catch (JSONException e) {
            LogUtil.e(TAG, "FpsEntiry - toJson : " + e.getMessage(), e);
        }
        return jsonObject;
    }
}
