/*
 * Tracks the application's visible activities through one ActivityLifecycleCallbacks object. init
 * must hand over the Application before startWatchingActivities can register the callbacks. From
 * then on, each start and stop moves a counter, and the step from 0 to 1 or from 1 to 0 is passed
 * to every registered ApplicationSwitchMonitor. release tears the whole singleton down so that a
 * later getInstance starts clean.
 */
package com.meituan.android.common.performance.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the application's activities: keeps the name of the activity last resumed in
 * _currentAcitivity and tells the registered monitors when the application goes to the
 * foreground (started activities 0 -> 1) or the background (1 -> 0).
 */
public class ActivityUtil {

    private static final String TAG = "ActivityUtil";

    /**
     * Class name of the activity last resumed, read by the crash statistics.
     */
    public static volatile String _currentAcitivity;

    private static volatile ActivityUtil mInstance;

    private Application mApplication;
    private boolean mWatching;
    /**
     * Count of activities started but not yet stopped. Only the lifecycle callbacks change it, and
     * Android delivers those on the main thread.
     */
    private int mStartedCount;
    /**
     * Copy-on-write list, so a monitor can be added or removed while a callback is looping over a
     * snapshot of the list.
     */
    private CopyOnWriteArrayList<ApplicationSwitchMonitor> mMonitors = new CopyOnWriteArrayList<ApplicationSwitchMonitor>();

    public static ActivityUtil getInstance() {
        if (mInstance == null) {
            synchronized (ActivityUtil.class) {
                if (mInstance == null) {
                    mInstance = new ActivityUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * Stops watching and drops the instance with its monitors; the next getInstance builds a new
     * one.
     */
    public static void release() {
        // Uses the same class lock as the creation step in getInstance, so a release cannot
        // interleave with building a new instance.
        synchronized (ActivityUtil.class) {
            if (mInstance != null) {
                // The callbacks are unregistered before the monitors are cleared, so no later
                // activity event reaches a monitor of the dropped instance.
                mInstance.stopWatchingActivities();
                mInstance.mMonitors.clear();
                mInstance.mApplication = null;
                mInstance = null;
            }
            // Cleared even when no instance exists.
            _currentAcitivity = null;
        }
    }

    public void init(Application application) {
        mApplication = application;
    }

    public synchronized void startWatchingActivities() {
        // mWatching stops the same callbacks from being registered twice; a double registration
        // would count each start and stop twice. Without init this does nothing.
        if (mApplication != null && !mWatching) {
            mApplication.registerActivityLifecycleCallbacks(mCallbacks);
            mWatching = true;
        }
    }

    public synchronized void stopWatchingActivities() {
        if (mApplication != null && mWatching) {
            mApplication.unregisterActivityLifecycleCallbacks(mCallbacks);
            mWatching = false;
        }
    }

    public void addApplicationSwitchMonitor(ApplicationSwitchMonitor monitor) {
        if (monitor != null) {
            mMonitors.addIfAbsent(monitor);
        }
    }

    public void removeApplicationSwitchMonitor(ApplicationSwitchMonitor monitor) {
        mMonitors.remove(monitor);
    }

    private final Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: the first activity A starts, the count goes from 0 to 1, and the foreground
            // event fires. When A opens B, B starts (count 2) before A stops (count 1), so no
            // background event fires in between.
            mStartedCount++;
            if (mStartedCount == 1) {
                LogUtil.d(TAG, "application enter foreground");
                for (ApplicationSwitchMonitor monitor : mMonitors) {
                    monitor.applicationEnterForeground();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Holds the fully qualified class name, package included.
            _currentAcitivity = activity.getClass().getName();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps the count at zero or above. Watching may begin after some activities
            // have already started, and their stops would otherwise push the count below zero.
            if (mStartedCount > 0) {
                mStartedCount--;
                if (mStartedCount == 0) {
                    LogUtil.d(TAG, "application enter background");
                    for (ApplicationSwitchMonitor monitor : mMonitors) {
                        monitor.applicationEnterBackground();
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
