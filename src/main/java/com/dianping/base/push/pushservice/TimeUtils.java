/*
 * Supplies the current wall-clock time in milliseconds, which DPPushService compares with a
 * message's expiry time.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;

/**
 * 推送消息的过期判断与统计日志所用的时间。
 */
public class TimeUtils {

    public static long currentTimeMillis(Context context) {
        return System.currentTimeMillis();
    }
}
