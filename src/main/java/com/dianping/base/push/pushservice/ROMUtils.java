/*
 * Tells which ROM the device runs. isMIUI is true when the system property under
 * KEY_MIUI_VERSION_NAME is non-empty; that property is read by reflection on
 * android.os.SystemProperties. isHuawei compares the manufacturer or the brand, ignoring case. Any
 * reflection failure is logged and counts as an empty value, so isMIUI then returns false.
 */
package com.dianping.base.push.pushservice;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 判断手机的 ROM，用来选择推送通道。
 */
public class ROMUtils {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME));
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER)
                || "huawei".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * 读系统属性（android.os.SystemProperties 不在公开 API 中，用反射调用）。
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Log.e("ROMUtils", e.toString());
            return "";
        }
    }
}
