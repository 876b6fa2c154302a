/*
 * Reads app and device details for the statistics: the version name, the operator code, the
 * connection kind and class, and a two-decimal rounding helper. Each reader returns a fixed
 * fallback instead of throwing. A null context, a missing service or any exception gives "" or
 * "NONE". Both network readers go through getActiveNetworkInfo and share one classifier.
 */
package com.meituan.android.common.performance.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * App and device facts sent with the statistics.
 */
public class AppUtil {

    private static final String TAG = "AppUtil";

    /**
     * versionName of this package, "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        // Kept as the result when the context is null or the package lookup fails.
        String versionName = "";
        if (context == null) {
            return versionName;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null && info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getVersionName: " + e.getMessage(), e);
        }
        return versionName;
    }

    /**
     * MCC+MNC of the registered operator, e.g. "46001"; "" without one.
     */
    public static String getMccmnc(Context context) {
        String mccmnc = "";
        if (context == null) {
            return mccmnc;
        }
        try {
            // The service can be absent, or the call can throw; both cases leave the "" fallback
            // in place.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getNetworkOperator() != null) {
                mccmnc = tm.getNetworkOperator();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getMccmnc: " + e.getMessage(), e);
        }
        return mccmnc;
    }

    /**
     * Kind of the active connection: "WIFI", "MOBILE", "NONE" when not connected, "UNKNOWN" for
     * anything else.
     */
    public static String getNetWorkType(Context context) {
        return getNetWorkType(getActiveNetworkInfo(context));
    }

    private static String getNetWorkType(NetworkInfo info) {
        // info is null when the context is null, the service is missing or the lookup threw, so
        // all of these cases give "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "MOBILE";
        }
        return "UNKNOWN";
    }

    /**
     * Class of the active connection: "WIFI", "2G", "3G", "4G", "NONE" when not connected, and
     * "UNKNOWN" for anything else.
     */
    public static String getCurrentClassNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        String type = getNetWorkType(info);
        // Every type other than MOBILE is returned as it is. Reaching the switch therefore means
        // info was non-null and connected.
        if (!"MOBILE".equals(type)) {
            return type;
        }
        // Radio subtypes are grouped by generation; for example, HSPAP gives "3G". Any subtype not
        // listed here falls to "UNKNOWN".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Rounds to two decimals, half up: 12.345 gives 12.35.
     */
    public static double convert(double value) {
        // Double.toString gives the shortest decimal form, so the rounding works on digits such as
        // 2.005 (giving 2.01). It does not work on the binary expansion, which can lie just below
        // a .xx5 boundary. A NaN or infinite input makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without an active network, getActiveNetworkInfo returns null, and the callers read
            // that null as "NONE".
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtil.e(TAG, "getActiveNetworkInfo: " + e.getMessage(), e);
            return null;
        }
    }
}
