/*
 * Chooses the HTTP proxy of an HttpClient from the phone's current APN. On Wi-Fi or with no
 * matched APN name the default proxy is cleared. Otherwise fixed proxy defaults for a few WAP APN
 * names are overridden by the first matching row of the preferred-APN content provider, and the
 * proxy is set if a host remains or cleared if not.
 */
package com.sankuai.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class ApnSetUtils {
    public static void setAPN(Context context, HttpClient httpClient) {
        final String apn = APNMatchTools.matchAPN(Utils.getCurrentAPN(context));
        if (Utils.isNetworkWifi(context) || TextUtils.isEmpty(apn)) {
            // 设置无代理
            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        } else {
            final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
            Cursor cursor = null;
            try {
                // A failed query is swallowed and leaves cursor null, so only the fixed defaults
                // below decide the proxy.
                cursor = context.getContentResolver().query(PREFERRED_APN_URI, null, "apn = ?", new String[] { apn }, null);
            } catch (Exception e) {
            }
            String apnProxy = "";
            int apnPort = 0;
            if (apn.equals("cmwap") || apn.equals("3gwap") || apn.equals("uniwap")) {
                apnProxy = "10.0.0.172";
                apnPort = 80;
            }
            if (apn.equals("ctwap")) {
                apnProxy = "10.0.0.200";
                apnPort = 80;
            }
            // A matching row replaces the defaults even when its proxy column is empty or null;
            // the proxy is then cleared below, even for a known WAP name.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    apnProxy = cursor.getString(cursor.getColumnIndex("proxy")); // 取得代理地址
                    apnPort = cursor.getInt(cursor.getColumnIndex("port")); // 取得代理端口
                } catch (Exception e) {
                    // 出现异常的情况下，取得的可能不是一个有效的代理
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if (!TextUtils.isEmpty(apnProxy)) {
                HttpHost httpHost = new HttpHost(apnProxy, apnPort, "http");
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
            } else {
                httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            }
        }
    }

}
