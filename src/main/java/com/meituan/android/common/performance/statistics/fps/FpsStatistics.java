/*
 * Measures the frame rate of one named measurement as an FpsInfo listener. start resets the
 * counters and registers the listener. Each frame then updates the interval count, the time span
 * and the five lowest per-frame rates. Stopping, either through stop or by passing the inspect
 * limit, turns these into an average rate and a low rate and stores them in the cache as an
 * FpsEntity. status gates doFrame, and clearing isNeedExecuteNext makes FpsInfo drop this listener
 * on its next frame.
 */
package com.meituan.android.common.performance.statistics.fps;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.statistics.AbstractSystemStatusStatistics;
import com.meituan.android.common.performance.utils.AppUtil;

public class FpsStatistics extends AbstractSystemStatusStatistics implements FpsInfo.FrameCallback {

    /**
     * Nanoseconds per second, the unit of Choreographer frame times.
     */
    private static final long ONE_SECOND = 1000000000L;

    private static final int READY = 1;
    private static final int START = 2;

    // lowest five fps values seen, in ascending order
    private volatile int[] lowestFps = new int[]{60, 60, 60, 60, 60};

    private boolean debug;
    private boolean isNeedExecuteNext = true;

    private long startTime;
    /**
     * A value of 0 means no frame has been seen since start, so the next frame only sets the
     * baseline.
     */
    private long lastTime;
    /**
     * Counts intervals between frames, so it is one less than the number of frames received.
     */
    private int totalCount;
    private String name;
    private int status;
    /**
     * An absolute threshold on totalCount, or null for no limit.
     */
    private Integer inspectCount;

    public FpsStatistics(String name) {
        this.name = name;
    }

    @Override
    public void init() {
        super.init();
        mCache.setJsonKey(Constants.KeyNode.KEY_FPS);
        status = READY;
    }

    @Override
    public boolean start() {
        // Calling start while already running keeps the current counts and only adds the listener
        // again, which FpsInfo ignores as a duplicate.
        if(status != START) {
            lastTime = 0L;
            lowestFps = new int[]{60, 60, 60, 60, 60};
            startTime = 0L;
            totalCount = 0;
            status = START;
            isNeedExecuteNext = true;
        }
        FpsInfo.getInstance().add(this);
        return true;
    }

    public void setInspectCount(Integer inspectCount) {
        if (inspectCount == null) {
            this.inspectCount = inspectCount;
        } else {
            // The limit counts from the current total: with totalCount 40 and inspectCount 60, the
            // measurement stops once totalCount passes 100.
            this.inspectCount = totalCount + inspectCount;
        }
    }

    @Override
    public boolean stop() {
        stopAndStoreFps();
        return true;
    }

    public void setDebugable(boolean debugable) {
        debug = debugable;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (status == START) {
            if (lastTime == 0) {
                lastTime = frameTimeNanos;
                startTime = frameTimeNanos;
            } else {
                long timeDelta = frameTimeNanos - lastTime;
                totalCount++;
                lastTime = frameTimeNanos;
                if (timeDelta != 0) {
                    // Integer division truncates the rate: a 20,000,000 ns gap gives 50, and a
                    // 17,000,000 ns gap gives 58.
                    int currentfps = (int) (ONE_SECOND / timeDelta);
                    // The last slot holds the largest of the five lowest rates, so only a smaller
                    // rate can enter the array.
                    if (lowestFps.length > 0 && lowestFps[lowestFps.length - 1] > currentfps) {
                        processMinFps(currentfps);
                    }
                }
            }
            if (inspectCount != null) {
                // The check is strict, so a limit of 120 stops on the frame that brings the count
                // to 121.
                if (totalCount > inspectCount) {
                    stopAndStoreFps();
                }
            }
        }
    }

    /**
     * Inserts into the ascending array by carrying the displaced value forward, and the largest
     * value falls off the end. For example, 40 into {30,45,60,60,60} gives {30,40,45,60,60}.
     */
    private void processMinFps(int currentfps) {
        int lastItem = currentfps;
        for (int i = 0; i < lowestFps.length; i++) {
            int temp = lowestFps[i];
            if (lastItem < temp) {
                lowestFps[i] = lastItem;
                lastItem = temp;
            }
        }
    }

    /**
     * Averages only entries strictly between 0 and 60, and returns 60 when none qualify. For
     * example, {30,40,45,60,60} gives 115/3 = 38.
     */
    private int getAverageMinFps() {
        int ret = 0;
        int num = 0;
        int min = 60;
        for (int i = 0; i < lowestFps.length; i++) {
            if (lowestFps[i] > 0 && lowestFps[i] < 60) {
                ret += lowestFps[i];
                num++;
            }
        }
        if (num > 0) {
            min = ret / num;
        }
        return min;
    }

    private void stopAndStoreFps() {
        status = READY;
        isNeedExecuteNext = false;
        if (totalCount == 0) {
            return;
        }
        // This is the mean frame interval. For example, 120 intervals over 2,000,000,000 ns give
        // 16,666,666 ns, which is 60 fps.
        long avgTimeNum = (lastTime - startTime) / totalCount;
        int minFps = getAverageMinFps();
        // Guards the division below when the span is shorter than the count of intervals.
        if (avgTimeNum == 0) {
            return;
        }
        int avgFps = (int) (ONE_SECOND / avgTimeNum);
        storeFps(avgFps, minFps);
    }

    private void storeFps(int avgFps, int minFps) {
        FpsEntity entity = new FpsEntity();
        entity.setAvgFps(avgFps);
        entity.setMinFps(minFps);
        entity.setName(name);
        entity.setNetworkTye(AppUtil.getCurrentClassNetworkType(PerformanceManager.getContext()));
        mCache.addData(entity);
    }

    @Override
    public boolean needExecuteNext() {
        return isNeedExecuteNext;
    }
}
