/*
 * Lazily creates one shared entry object that hands out a single CustomManager and a single
 * ApiErrorManager, each built on its first request and reused after that. Debug switching is
 * passed straight to PerformanceManager. The getters are synchronized, so threads calling them at
 * the same time still get one instance of each.
 */
package com.meituan.android.common.performance;

/**
 * 描述：性能统计顶层管理器，业务使用入口
 */
@Deprecated
public class MTPerformance {

    private final String LOG_TAG = "MTPerformance.Main";

    private static MTPerformance sManager = null;

    private CustomManager mCustomManager;

    private ApiErrorManager mApiErrorManager;


    private MTPerformance()
    {
    }

    /**
     * 获取性能引擎实例
     * @return
     */
    public static synchronized MTPerformance getInstance() {
        // The object is created on the first call and returned on every later one; the class-level
        // lock stops two first calls from building two instances.
        if (sManager == null) {
            sManager = new MTPerformance();
        }
        return sManager;
    }

    /**
     * @return CustomManager  the CustomManager to post the biz log
     */
    public synchronized CustomManager buildCustom() {
        // 获取构造的实例
        if (mCustomManager == null) {
            mCustomManager = new CustomManager();
        }
        return mCustomManager;
    }

    public synchronized ApiErrorManager buildApiError() {
        // 获取构造的实例
        if (mApiErrorManager == null) {
            mApiErrorManager = new ApiErrorManager();
        }
        return mApiErrorManager;
    }

    public void enableDebug() {
        PerformanceManager.enableDebug();
    }

    public void disableDebug() {
        PerformanceManager.disableDebug();
    }
}
