/*
 * Drives the startup config fetch and shuts monitoring down according to its outcome. start()
 * stores the environment, creates a Handler and arms a 90 s daemon Timer that posts a timeout
 * message (what=2). It also installs a listener that posts the fetch result (what=1) and then
 * starts Configuration's fetch. Both messages are handled on the Handler's thread, and whichever
 * arrives first cancels the timer. release() clears the listener, handler and timer so that late
 * results are dropped.
 */
package com.meituan.android.common.performance.common;

import android.os.Handler;
import android.os.Message;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.serialize.DefaultEnvironment;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.cpu.CpuStatisticsManager;
import com.meituan.android.common.performance.statistics.crash.CrashStatisticsManager;
import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;
import com.meituan.android.common.performance.statistics.memory.MemoryStatisticsManager;
import com.meituan.android.common.performance.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ConfigurationManager {

    private static DefaultEnvironment mEnvironment;
    private static Handler mHandler;
    private static Timer mTimer;
    /**
     * Written by the fetch thread just before it posts what=1; volatile so the Handler thread sees
     * the value that goes with the message.
     */
    private static volatile boolean mIsSuccess;

    public static void start(String token, String uuid) {
        mEnvironment = new DefaultEnvironment(PerformanceManager.getContext(), token, uuid);
        // Handler() binds to the calling thread's Looper, so start() must be called from a thread
        // that has one, such as the main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Either message cancels the timeout, so once a result has been handled no new
                // timeout fires.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                if (msg.what == 1) {
                    if (mIsSuccess) {
                        LogUtil.d(PerformanceManager.LOG_TAG, "拉取配置成功");
                        // If the fetch succeeded but this device is not sampled, everything is
                        // released; otherwise only the services whose switches are off are
                        // released.
                        if (!Configuration.getInstance().isSampleHit()) {
                            LogUtil.d(PerformanceManager.LOG_TAG, "isSampleHit==false 关闭所有服务");
                            PerformanceManager.release();
                        } else {
                            if (!Configuration.getInstance().getConfig().isFps()) {
                                LogUtil.d(PerformanceManager.LOG_TAG, "isFps==false 关闭fps服务");
                                FpsStatisticsManager.release();
                            }
                            if (!Configuration.getInstance().getConfig().isLoadTime()) {
                                LogUtil.d(PerformanceManager.LOG_TAG, "isLoadTime==false 关闭loadTime服务");
                                LoadingTimeStatisticsManager.release();
                            }
                            // These three managers get stopWithConfig on every sampled result,
                            // regardless of their switches.
                            CpuStatisticsManager.getInstance().stopWithConfig();
                            MemoryStatisticsManager.getInstance().stopWithConfig();
                            CrashStatisticsManager.getInstance().stopWithConfig();
                            CacheManagerFactory.getInstance().startCrashReport();
                        }
                    } else {
                        LogUtil.d(PerformanceManager.LOG_TAG, "拉取配置失败，关闭所有服务");
                        PerformanceManager.release();
                    }
                } else if (msg.what == 2) {
                    // A timeout only releases if no reply has been fully parsed yet; if parsing
                    // finished before this message is handled, the timeout is ignored.
                    if (!(Configuration.getInstance().getIsGetServerConfig())) {
                        LogUtil.d(PerformanceManager.LOG_TAG, "拉取配置超时，关闭所有服务");
                        PerformanceManager.release();
                    }
                }
            }
        };
        // A daemon timer, so it never keeps the process alive; 90000 ms is the fetch deadline.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            }
        }, 90000);

        Configuration configuration = Configuration.getInstance();
        configuration.setToken(token);
        configuration.setUUID(uuid);
        Configuration.ConfigCallbackListener configCallbackListener = configuration.getConfigCallbackListener();
        // An existing listener is kept, so that listener gets the result and the Handler never
        // sees what=1; release() clears it so that the next start() installs this one.
        if (configCallbackListener == null) {
            configuration.setConfigCallbackListener(new Configuration.ConfigCallbackListener() {
                @Override
                public void onCall(boolean isSuccess) {
                    // After release() mHandler is null, so a late result is discarded without
                    // posting.
                    if (mHandler != null) {
                        mIsSuccess = isSuccess;
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }
        configuration.start();
    }

    public static DefaultEnvironment getEnvironment() {
        return mEnvironment;
    }

    public static void release() {
        // Clearing the listener means the next start() installs a fresh one that posts to its new
        // Handler.
        Configuration.getInstance().setConfigCallbackListener(null);
        mEnvironment = null;
        mHandler = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
