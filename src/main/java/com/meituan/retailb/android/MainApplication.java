/*
 * Sets up the application process: it notes the launch time, configures and starts push, and
 * builds the React Native host. The performance statistics start only after the uuid callback
 * delivers a non-empty uuid.
 */
package com.meituan.retailb.android;

import android.app.Application;
import android.text.TextUtils;

import com.dianping.base.push.pushservice.Push;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.retailb.android.push.RetailbPushEnvironment;
import com.meituan.retailb.android.util.Constants;
import com.meituan.retailb.android.util.UuidUtils;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Wall-clock milliseconds taken in onCreate; it reads 0 before onCreate has run.
     */
    private static long sAppLaunchTime;

    /**
     * One host per Application instance; it is handed out by getReactNativeHost.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHostImpl(this);

    public static long getAppLaunchTime() {
        return sAppLaunchTime;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken right after super.onCreate, before the push setup runs.
        sAppLaunchTime = System.currentTimeMillis();
        // Push is first initialised with the environment and the credentials from Constants. Only
        // then are the extra channels enabled and the service started.
        Push.init(this, new RetailbPushEnvironment(this), Constants.Push.PUSH_PASSWORD, getPackageName());
        Push.enableMiPush(Constants.Push.MIPUSH_APPID, Constants.Push.MIPUSH_APPKEY);
        Push.enableHWPush(Constants.Push.HWPUSH_APP_ID);
        Push.startPushService(this);
        // The callback can arrive at any later time. A null or empty uuid skips
        // PerformanceManager.start, so no statistics run without a uuid.
        UuidUtils.getInstance().initUuid(this, new UuidUtils.UuidCallBack() {
            @Override
            public void call(String uuid) {
                if (!TextUtils.isEmpty(uuid)) {
                    PerformanceManager.start(MainApplication.this, Constants.Performance.PERFORMANCE_TOKEN, uuid);
                }
            }
        });
    }
}
