package com.sankuai.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    /**
     * The APN name the active network reports in its extra info, e.g. "cmwap" on mobile data;
     * null when no network is active.
     */
    public static String getCurrentAPN(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? null : info.getExtraInfo();
    }

    public static boolean isNetworkWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
