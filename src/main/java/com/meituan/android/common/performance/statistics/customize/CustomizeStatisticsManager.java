/*
 * Lazily created singleton front end for one CustomizeStatistics. Callers run init once and then
 * post records through it, and isInit reports whether init ran on the current instance.
 */
package com.meituan.android.common.performance.statistics.customize;

import java.util.Map;

public class CustomizeStatisticsManager {
    /**
     * Volatile so the double-checked getInstance publishes a fully constructed instance to other
     * threads.
     */
    private static volatile CustomizeStatisticsManager mInstance;
    private boolean mInit;
    private CustomizeStatistics mStatistics = new CustomizeStatistics();

    public static CustomizeStatisticsManager getInstance(){
        if (mInstance == null){
            synchronized (CustomizeStatisticsManager.class){
                if (mInstance == null){
                    mInstance = new CustomizeStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Clears the flag on the current instance and drops it, so the next getInstance returns a new
     * manager with isInit false. The statistics object itself is not stopped or released here.
     */
    public static void release(){
        CustomizeStatisticsManager manager = mInstance;
        if(manager !=null )manager.mInit =false;
        mInstance = null;
    }

    public void init(){
        mStatistics.init();
        mInit =true;
    }

    public boolean isInit(){
        return mInit;
    }

    /**
     * Forwards whether or not init has run; isInit is the check available to callers.
     */
    public void post(String type,Map<String,Object> metrics,Map<String,Object> tags){
       mStatistics.post(type,metrics,tags);
    }
}
