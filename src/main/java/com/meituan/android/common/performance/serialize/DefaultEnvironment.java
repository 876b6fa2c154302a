/*
 * Collects device and app facts once in the constructor, from Build, AppUtil and the given token
 * and uuid, and turns them into a JSON object for reports. Setters let callers override any field
 * afterwards, and getEnvironment reads the fields at call time. unionId is stored and returned but
 * is not written into the JSON.
 */
package com.meituan.android.common.performance.serialize;

import android.content.Context;
import android.os.Build;

import com.meituan.android.common.performance.utils.AppUtil;
import com.meituan.android.common.performance.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generated default environment
 */
public class DefaultEnvironment {

    private final String LOG_TAG = "MTPerformance.DefaultEnvironment";

    private String os;
    private String osVersion;
    private String sdkVersion;
    private String appVersion;
    private String deviceProvider;
    private String uuid;
    private String deviceType;
    private String mccmnc;
    private String token;
    private String unionId;

    public DefaultEnvironment(Context context, String token, String uuid) {
        setToken(token);
        setOs("Android");
        setOsVersion(Build.VERSION.RELEASE);
        // The SDK version is a fixed string set here rather than one read from the build.
        setSdkVersion("0.1.0");
        setAppVersion(AppUtil.getVersionName(context));
        setDeviceProvider(Build.MANUFACTURER);
        setUUID(uuid);
        setDeviceType(Build.MODEL);
        setMccmnc(AppUtil.getMccmnc(context));
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceProvider(String deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setMccmnc(String mccmnc) {
        this.mccmnc = mccmnc;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    /**
     * Keys are fixed, and uuid is sent under deviceId; a null field is left out, because
     * JSONObject.put with a null value removes the key.
     */
    public JSONObject getEnvironment() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", os);
            json.put("token", token);
            json.put("osVersion", osVersion);
            json.put("sdkVersion", sdkVersion);
            json.put("appVersion", appVersion);
            json.put("deviceProvider", deviceProvider);
            json.put("deviceId", uuid);
            json.put("deviceType", deviceType);
            json.put("mccmnc", mccmnc);
        } catch (JSONException e) {
            // On failure the keys added before it are kept, and the partial object is still
            // returned.
            LogUtil.e(LOG_TAG, "DefaultEnvironment - getEnvironment :" + e.getMessage(), e);
        }
        return json;
    }
}
