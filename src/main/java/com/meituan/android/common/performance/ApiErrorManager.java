package com.meituan.android.common.performance;

import java.util.Map;

/**
 * 描述：业务Api错误信息管理器
 */
@Deprecated
public class ApiErrorManager {

    private final String LOG_TAG = "MTPerformance.ApiErrorManager";

    /**
     * description: post custom api error log
     * @param api api name
     * @param code error code
     * @param error error message
     */
    public void post(String api, int code, String error) {
        // Convenience overload that forwards a null properties map, so every custom API error goes
        // through the four-argument form.
        post(api, code, error, null);
    }

    /**
     * description: post custom api error log
     * @param api api name
     * @param code error code
     * @param error error message
     * @param properties other properties
     */
    public void post(String api, int code, String error, Map<String, Object> properties) {

    }

    /**
     * description: post business api error log
     * @param api api name
     * @param code error code
     * @param error error message
     * @param bzCode the unique business code for api error
     */
    public void postBusiness(String api, int code, String error, String bzCode) {
        // Forwards a null userName, so every business error goes through the five-argument form.
        postBusiness(api, code, error, bzCode, null);
    }

    /**
     * description: post business api error log
     * @param api api name
     * @param code error code
     * @param error error message
     * @param bzCode the unique business code for api error
     * @param userName log name
     */
    public void postBusiness(String api, int code, String error, String bzCode, String userName) {

    }
}
