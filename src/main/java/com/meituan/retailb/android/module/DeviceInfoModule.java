/*
 * Answers JavaScript's getDeviceInfo with one map of device and app facts, all stored as strings:
 * OS name and version, app version, manufacturer, model, device id, mccmnc, app launch time, SDK
 * version and uuid. Values come from Build, AppUtil, DeviceIdUtils, UuidUtils and MainApplication,
 * and the SDK version is read from a DefaultEnvironment built on each call.
 */
package com.meituan.retailb.android.module;

import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.meituan.android.common.performance.serialize.DefaultEnvironment;
import com.meituan.android.common.performance.utils.AppUtil;
import com.meituan.retailb.android.MainApplication;
import com.meituan.retailb.android.util.DeviceIdUtils;
import com.meituan.retailb.android.util.UuidUtils;

import org.json.JSONObject;

public class DeviceInfoModule extends ReactContextBaseJavaModule {
    /**
     * Name under which JavaScript finds this module; the KEY_ constants below are the map keys
     * JavaScript reads.
     */
    private static final String MODULE_NAME = "DeviceInfoModule";
    private static final String KEY_OS_PLATFORM = "os";
    private static final String KEY_OS_VERSION = "osVersion";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_DEVICE_TYPE = "deviceType";
    private static final String KEY_DEVICE_PROVIDER = "deviceProvider";
    private static final String KEY_UUID = "uuid";

    private static final String PLATFORM_ANDROID = "Android";

    private static final String KEY_MCCMNC = "mccmnc";

    private static final String KEY_APP_START_TIME = "appStartTime";

    private static final String KEY_SDK_VERSION = "sdkVersion";

    public DeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void getDeviceInfo(Callback callback) {
        // With no callback nothing is gathered; otherwise the callback is invoked once with the
        // filled map.
        if (callback != null) {
            WritableMap map = Arguments.createMap();
            map.putString(KEY_OS_PLATFORM, PLATFORM_ANDROID);
            map.putString(KEY_OS_VERSION, Build.VERSION.RELEASE);
            map.putString(KEY_APP_VERSION, AppUtil.getVersionName(getReactApplicationContext()));
            map.putString(KEY_DEVICE_PROVIDER, Build.MANUFACTURER);
            map.putString(KEY_DEVICE_ID, DeviceIdUtils.getDeviceId(getReactApplicationContext()));
            map.putString(KEY_DEVICE_TYPE, Build.MODEL);
            map.putString(KEY_MCCMNC, AppUtil.getMccmnc(getReactApplicationContext()));
            // The launch time is sent as its decimal string, so JavaScript must parse it to get a
            // number.
            map.putString(KEY_APP_START_TIME, String.valueOf(MainApplication.getAppLaunchTime()));
            map.putString(KEY_SDK_VERSION, getSdkVersion());
            map.putString(KEY_UUID, UuidUtils.getInstance().getUuid());
            callback.invoke(map);
        }
    }

    private String getSdkVersion() {
        // A new environment object is built on every call from the application context and the
        // current uuid.
        DefaultEnvironment environment = new DefaultEnvironment(
                getReactApplicationContext(),
                "YOUR_APP_ID",
                UuidUtils.getInstance().getUuid()
        );
        String version = "";
        try {
            JSONObject jsonObject = environment.getEnvironment();
            // A null JSON object, a missing sdkVersion field or any exception all yield an empty
            // string.
            version = jsonObject == null ? "" : jsonObject.optString("sdkVersion", "");
        } catch (Exception e) {

        }
        return version;
    }
}
