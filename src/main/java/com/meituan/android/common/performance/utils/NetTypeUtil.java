package com.meituan.android.common.performance.utils;

import com.meituan.android.common.performance.PerformanceManager;

/**
 * Network class of the started SDK's context, as AppUtil.getCurrentClassNetworkType gives it.
 */
public class NetTypeUtil {

    public static String getNetTpye() {
        return AppUtil.getCurrentClassNetworkType(PerformanceManager.getContext());
    }
}
