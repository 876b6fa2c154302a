/*
 * Samples the app's used heap on a schedule measured from the configured start time, and stores
 * each sample in the cache as a MemoryEntity. start registers this object as a MonitorThreadM
 * listener, and stop unregisters it. The monitor calls onExecute, which samples only after the
 * server config has been fetched, and only while sampling is hit and memory collection is enabled.
 * mIsRunning also turns false once the config rules memory out or 121 s have passed, and
 * needExecuteNext reports it.
 */
package com.meituan.android.common.performance.statistics.memory;

import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.statistics.AbstractSystemStatusStatistics;
import com.meituan.android.common.performance.thread.MonitorThreadM;

public class MemoryStatistics extends AbstractSystemStatusStatistics implements MonitorThreadM.MonitorListener {

    private static final String TAG = MemoryStatistics.class.getSimpleName();

    private MemoryInfo mMemoryInfo;

    private volatile boolean mIsRunning;

    public MemoryStatistics() {
        super();
        mMemoryInfo = new MemoryInfo();
        mIsRunning = false;
    }

    @Override
    public void init() {
        super.init();
        mCache.setJsonKey(Constants.KeyNode.KEY_MEMORY);
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean start() {
        // Set before registering, so the first onExecute call already sees the statistics as
        // running.
        mIsRunning = true;
        MonitorThreadM monitorThreadM = MonitorThreadM.getInstance();
        monitorThreadM.add(this);
        monitorThreadM.judgeStart();
        return true;
    }

    @Override
    public boolean stop() {
        mIsRunning = false;
        MonitorThreadM monitorThreadM = MonitorThreadM.getInstance();
        monitorThreadM.remove(this);
        monitorThreadM.judgeStop();
        return true;
    }

    private void storeMemory(long time, long memory) {
        MemoryEntity entity = new MemoryEntity();
        entity.setOffset(time);
        entity.setVal(memory);
        mCache.addData(entity);
    }

    @Override
    public boolean onExecute() {
        if (!mIsRunning) {
            return false;
        }
        if (!Configuration.getInstance().getIsGetServerConfig()) {
            // Before the config arrives nothing is sampled, but mIsRunning stays true, so the
            // listener keeps asking to run.
            return false;
        }
        if (!Configuration.getInstance().isSampleHit() || !Configuration.getInstance().getConfig().isMemory()) {
            // A sampling miss or memory collection being off ends collection for good, until start
            // is called again.
            mIsRunning = false;
            return false;
        }
        long startTime = Configuration.getInstance().getStartTime();
        long currentTime = System.currentTimeMillis();
        long timeDifference = currentTime - startTime;
        // Used heap in KiB, taken from MemoryInfo as total minus free.
        long memory = getCurrentUseMemorySize();
        // sample every 3 s for the first 31 s, then every 10 s until 121 s
        if (timeDifference > 121 * 1000L) {
            mIsRunning = false;
            return false;
        } else if (timeDifference <= 1000L) {
            // Any call in the first second is stored with offset 0.
            storeMemory(0, memory);
        } else if (timeDifference <= 31 * 1000L) {
            // Offsets are whole seconds: 6,400 ms stores offset 6,000, while 7,200 ms is skipped
            // because 7 % 3 is 1.
            if (timeDifference / 1000L % 3L == 0L) {
                storeMemory(1000L * (timeDifference / 1000L), memory);
            }
        } else {
            // For example, 40,500 ms stores offset 40,000, while 45,000 ms is skipped.
            if (timeDifference / 1000L % 10L == 0L) {
                storeMemory(1000L * (timeDifference / 1000L), memory);
            }
        }
        return true;
    }

    @Override
    public boolean needExecuteNext() {
        return mIsRunning;
    }

    protected long getCurrentUseMemorySize() {
        return mMemoryInfo.useSize();
    }
}
