/*
 * One page-load measurement holding a page name and two durations in milliseconds. toJson turns it
 * into a "timer" object with both durations under "metrics" and the name and current network type
 * under "tags".
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.utils.NetTypeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadTimeEntity extends Entity {
    private String name;//页面名称标识
    private long guiLoadTime;//界面初始化时间
    private long totalLoadTime;//总加载时间

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setGuiLoadTime(long guiLoadTime) {
        this.guiLoadTime = guiLoadTime;
    }

    public long getGuiLoadTime() {
        return guiLoadTime;
    }

    public void setTotalLoadTime(long totalLoadTime) {
        this.totalLoadTime = totalLoadTime;
    }

    public long getTotalLoadTime() {
        return totalLoadTime;
    }

    /**
     * Example: name "Home", gui 150, total 600 gives
     * {"type":"timer","metrics":{"mobile.view.gload":150,"mobile.view.tload":600},"tags":{"name":"Home","network":...}}.
     */
    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "timer");
            JSONObject meticsObject = new JSONObject();
            meticsObject.put("mobile.view.gload", getGuiLoadTime());
            meticsObject.put("mobile.view.tload", getTotalLoadTime());

            object.put("metrics", meticsObject);

            JSONObject tagsObject = new JSONObject();
            tagsObject.put("name", name);
            // The network type is read when the record is serialized, not when it was measured.
            tagsObject.put("network", NetTypeUtil.getNetTpye());
            object.put("tags", tagsObject);

        } catch (JSONException e) {

        }

        // If a put fails, the partly filled object is returned rather than null.
        return object;
    }
}
