package com.meituan.android.common.performance;

import java.util.Map;

/**
 * 描述：业务定制性能管理器
 *
 */
@Deprecated
public class CustomManager {

    private final String LOG_TAG = "MTPerformance.CustomManager";

    /**
     * description: post custom log
     * @param userName custom unique name
     * @param metrix log metrix
     * @param properties other properties
     */
    public void post(String userName, Map<String, Object> metrix, Map<String, Object> properties) {
        // Delegates to the static entry point, which ignores the post unless
        // PerformanceManager.start has run and custom statistics are initialized.
        PerformanceManager.customizePerformancePost(userName, metrix, properties);
    }
}
