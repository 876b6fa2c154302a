/*
 * Keeps one FpsStatistics per name and starts or stops it on request, creating it on first use.
 * init forces the FpsInfo singleton to be built, so on API 16 and later it throws off the main
 * thread if FpsInfo does not yet exist. statisticsStart turns a duration in seconds into a frame
 * limit after which the measurement stops itself. release stops every measurement and clears the
 * singleton, so the next getInstance builds a new manager.
 */
package com.meituan.android.common.performance.statistics.fps;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FpsStatisticsManager {

    private static volatile FpsStatisticsManager mInstance;

    private boolean mInit;
    /**
     * Concurrent map keyed by measurement name. Entries are added by getFpsStatistics and never
     * removed here.
     */
    private ConcurrentHashMap<String, FpsStatistics> mStatisticsHashMap = new ConcurrentHashMap<String, FpsStatistics>();

    public static FpsStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (FpsStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new FpsStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    public static void release() {
        FpsStatisticsManager fpsManager = getInstance();
        if (fpsManager == null) {
            return;
        }

        fpsManager.mInit = false;
        FpsStatistics statistics = null;
        Iterator<Map.Entry<String, FpsStatistics>> it = fpsManager.mStatisticsHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FpsStatistics> entry = it.next();
            statistics = entry.getValue();
            statistics.stop();
        }
        if (statistics != null) {
            statistics.release();
        }
        mInstance = null;
    }

    public void init() {
        FpsInfo.getInstance();
        mInit = true;
    }

    public boolean isInit() {
        return mInit;
    }

    public void statisticsStart(String name) {
        // A time of 0 means no frame limit, so the measurement runs until statisticsEnd.
        statisticsStart(name, 0);
    }

    public void statisticsStart(String name, int time) {
        FpsStatistics statistics = getFpsStatistics(name);

        // roughly 60 frames per watched second
        Integer count;
        if (time <= 0) {
            count = null;
        } else {
            // For example, time 3 gives 180, so the measurement stops itself after about three
            // seconds at 60 fps.
            count = new Integer(time * 60);
        }
        // start() first: it zeroes the frame count of a stopped measurement, and the limit counts on
        // from there.
        statistics.start();
        statistics.setInspectCount(count);
    }

    public void statisticsEnd(String name) {
        FpsStatistics statistics = getFpsStatistics(name);
        // If the name was never started, a new measurement is created and stopped with no
        // intervals, so nothing is stored.
        statistics.stop();
    }

    private FpsStatistics getFpsStatistics(String name) {
        FpsStatistics statistics = mStatisticsHashMap.get(name);
        if (statistics == null) {
            FpsStatistics newStatistics = new FpsStatistics(name);
            newStatistics.init();
            // putIfAbsent makes concurrent callers share whichever instance was put first, and the
            // other new instance is discarded.
            statistics = mStatisticsHashMap.putIfAbsent(name, newStatistics);
            if (statistics == null) {
                statistics = newStatistics;
            }
        }
        return statistics;
    }
}
