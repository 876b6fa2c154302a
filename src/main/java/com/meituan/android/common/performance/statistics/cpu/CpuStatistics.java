/*
 * Samples this process's CPU rate and caches each sample as a CpuEntity whose offset is measured
 * from the configured start time. start hands this listener to the MonitorThreadM singleton, and
 * each onExecute call takes at most one sample. The volatile mIsRunning flag is what
 * needExecuteNext returns. It is cleared by stop, by the configuration checks, by the two-minute
 * limit or by an exception. init must run first so the cache carries the CPU key.
 */
package com.meituan.android.common.performance.statistics.cpu;

import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.statistics.AbstractSystemStatusStatistics;
import com.meituan.android.common.performance.thread.MonitorThreadM;
import com.meituan.android.common.performance.utils.AppUtil;
import com.meituan.android.common.performance.utils.LogUtil;

/**
 * cpu 信息统计
 */
public class CpuStatistics extends AbstractSystemStatusStatistics implements MonitorThreadM.MonitorListener {
    private static final String TAG = "CpuStatistics";

    /**
     * Volatile because stop and onExecute may write it from different threads while
     * needExecuteNext reads it.
     */
    private volatile boolean mIsRunning = false;
    private CpuInfo mCpuInfo = new CpuInfo();

    @Override
    public void init() {
        super.init();
        mCache.setJsonKey(Constants.KeyNode.KEY_CPU);
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean start() {
        boolean ret = false;
        mIsRunning = true;
        if (!isRunning()) {
            mIsRunning = false;
        } else {
            MonitorThreadM tm = MonitorThreadM.getInstance();
            tm.add(this);
            tm.judgeStart();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean stop() {
        mIsRunning = false;
        MonitorThreadM tm = MonitorThreadM.getInstance();
        tm.add(this);
        tm.judgeStop();
        return true;
    }
    /**
     * 存储cpu信息
     */
    private void storeCpu(long intervalTime ,double cpuValue){
        CpuEntity cpuEntity = new CpuEntity();
        cpuEntity.setOffset(intervalTime);
        cpuEntity.setVal(cpuValue);
        mCache.addData(cpuEntity);
    }
    /**
     * 数据监控，执行规则
     */
    @Override
    public boolean onExecute() {
        boolean executeOK = true;
        long time ;
        long startTime;
        long intervalTime;
        double cpuUsage;
        if(!mIsRunning){
            executeOK = false;
        }else if (!Configuration.getInstance().getIsGetServerConfig()) {
            executeOK = false;
        } else if (!Configuration.getInstance().isSampleHit() || !Configuration.getInstance().getConfig().isCpu()) {
            mIsRunning = false;
            executeOK = false;
        } else {
            try {
                startTime = Configuration.getInstance().getStartTime();
                intervalTime = System.currentTimeMillis() - startTime;

                // 2*60*1000 = 120000 ms: more than two minutes after the start time, sampling
                // stops.
                if(intervalTime>2*60*1000){
                   // 停止采集数据
                   mIsRunning = false;
                   executeOK = false;
                    //正常时间
                   }else {
                    // The rate is read on every call, even when the schedule below stores nothing.
                    cpuUsage = getCpuRate();
                    // Schedule: within the first second a sample is stored at offset 0. Up to 31
                    // s, it is stored only when the whole-second count is divisible by 3: 7500 ms
                    // gives 7 and is skipped, while 9200 ms gives 9 and is stored at offset 9000.
                    // After that it is stored every 10 s, so 40800 ms is stored at offset 40000.
                    // Nothing here stops two calls in the same second from both storing.
                    if(intervalTime <= 1*1000){
                        storeCpu(0,cpuUsage);
                    }else if(intervalTime <= 31*1000){
                        time = intervalTime / (1*1000);
                        if (time%3 == 0 ){
                            storeCpu( time * 1000,cpuUsage);
                        }
                    }else {
                        time = intervalTime / (1*1000);
                        if (time%10 == 0 ){
                            storeCpu( time * 1000,cpuUsage);
                        }
                    }
                }
            } catch (Exception e) {
                mIsRunning = false;
                LogUtil.e(TAG, "CpuStatistics - execute : " + e.getMessage());
                executeOK = false;
            }

        }
        return executeOK;
    }

    @Override
    public boolean needExecuteNext() {
        return mIsRunning;
    }


    /**
     * Reads the process rate from CpuInfo and normalises it with AppUtil.convert; the manager also
     * calls this for an on-demand reading.
     */
    public double getCpuRate() {
        return AppUtil.convert(mCpuInfo.getProcessCpuRate());
    }
}
