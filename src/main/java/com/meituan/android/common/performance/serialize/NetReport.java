/*
 * Posts a JSON string to a URL with the configured token appended, trying up to two times and
 * blocking the calling thread while it waits. It returns without sending when the URL, JSON or
 * token is empty. It logs the response body when one comes back, and catches and logs any
 * exception.
 */
package com.meituan.android.common.performance.serialize;

import android.text.TextUtils;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.utils.HttpsUtil;
import com.meituan.android.common.performance.utils.LogUtil;

import org.json.JSONObject;

/**
 * 网络上报
 */
class NetReport {

    private static final String LOG_TAG = "NetReport";

    public static void report(final String url, final String json) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(json)
                || TextUtils.isEmpty(Configuration.getInstance().getToken())) {
            return;
        }

        // The token goes after Constants.API_COLLECT_PARAM, so the final URL is the base URL, then
        // that parameter, then the token.
        final String completeUrl = url + Constants.API_COLLECT_PARAM + Configuration.getInstance().getToken();

        LogUtil.d(PerformanceManager.LOG_TAG, "url=" + url);
        LogUtil.d(PerformanceManager.LOG_TAG, json);
        try {
            boolean reportFlag = false;
            int times = 2;
            String result = null;
            HttpsUtil.Status tempStatus = new HttpsUtil.Status();
            // Two tries at most: a 200 status stops the loop, and anything else sleeps one second,
            // e.g. two failures mean two posts and about two seconds of sleep.
            while (!reportFlag && times > 0) {
                result = HttpsUtil.post(completeUrl, json, tempStatus);
                times--;

                if (tempStatus.mCode == 200) {
                    reportFlag = true;
                } else {
                    Thread.sleep(1000);
                }
            }

            // result holds the last attempt's body even if that attempt did not return 200; a body
            // that is not JSON throws and is logged below.
            if (!TextUtils.isEmpty(result)) {
                JSONObject response = new JSONObject(result);
                int status = response.getInt(Constants.STATUS);
                LogUtil.i(LOG_TAG, "report - reportImpl - response: " + response);
            }

        } catch (Exception e) {
            LogUtil.d(PerformanceManager.LOG_TAG, "网络异常");
            LogUtil.e(LOG_TAG, "report - reportImpl: " + e.getMessage(), e);
        }

    }

}
