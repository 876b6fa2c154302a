/*
 * Switches one of this app's manifest Service or Receiver components on or off through
 * PackageManager. All four public methods go through setEnabled, so the Service and Receiver forms
 * behave the same. DONT_KILL_APP keeps the running app process alive when the setting changes, and
 * the new state lasts until it is changed again.
 */
package com.dianping.base.push.pushservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 启用或停用清单中声明的推送组件（各推送通道的 Service 与 Receiver）。
 */
public class PushUtils {

    public static void enableService(Context context, Class<?> cls) {
        setEnabled(context, cls, true);
    }

    public static void disableService(Context context, Class<?> cls) {
        setEnabled(context, cls, false);
    }

    public static void enableReceiver(Context context, Class<?> cls) {
        setEnabled(context, cls, true);
    }

    public static void disableReceiver(Context context, Class<?> cls) {
        setEnabled(context, cls, false);
    }

    private static void setEnabled(Context context, Class<?> cls, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, cls),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
