/*
 * Looks up a device id from the system first and falls back to a private preferences file whose
 * name matches its single key.
 */
package com.meituan.retailb.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtils {
    private static final String SP_NAME = "device_id";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceIdUtils() {
    }

    /**
     * The device's ANDROID_ID; without one, a random id made once and kept for the app.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            deviceId = sp.getString(KEY_DEVICE_ID, null);
            // The fallback UUID is made only when none is stored yet. Later calls, even after a
            // restart, read the stored one until the app's data is cleared.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                sp.edit().putString(KEY_DEVICE_ID, deviceId).apply();
            }
        }
        return deviceId;
    }
}
