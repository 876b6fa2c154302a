/*
 * Supplies app-specific push settings: device identifiers, the debug flag and notification
 * resources. The beta switch is kept in the "pushEnv" preference, and isBeta honours it only in
 * debug builds. needReportLocation defaults to false unless a subclass overrides it.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;

public abstract class PushEnvironment {

    public abstract String getDeviceId();

    public abstract String getMac();

    public void setBetaEnv(Context context, boolean isBetaEnv) {
        if (isBetaEnv) {
            ProcessSafePreferences.getDefault(context).setString("pushEnv", "beta");
        } else {
            ProcessSafePreferences.getDefault(context).setString("pushEnv", "product");
        }
    }

    public boolean isBeta(Context context) {
        if (isDebug()) {
            // When nothing is stored, "product" is used. So in a debug build, isBeta is true only
            // after setBetaEnv(context, true) has written "beta", and a release build always
            // returns false.
            String pushEnv = ProcessSafePreferences.getDefault(context).getString("pushEnv", "product");
            return pushEnv.equals("beta");
        } else {
            return false;
        }
    }

    public abstract boolean isDebug();

    public boolean needReportLocation() {
        return false;
    }

    public abstract int getNotificationIcon();

    public abstract int getNotificationIconBgColor();

    public abstract int getNotificationSmallIcon();

    public abstract String getNotificationTitle();

    public abstract String getNotificationUrl();

    public abstract int getNotificationWhiteIcon();

}
