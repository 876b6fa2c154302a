/*
 * Records uncaught exceptions. start installs the shared ExceptionHandler with a listener that
 * turns each crash's stack text into a CrashEntity, and stop removes the handler. init marks this
 * cache as the crash cache under the crash key, and every stored crash is followed by crashNotify.
 */
package com.meituan.android.common.performance.statistics.crash;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.statistics.AbstractSystemStatusStatistics;
import com.meituan.android.common.performance.utils.ActivityUtil;
import com.meituan.android.common.performance.utils.AppUtil;

/**
 * crash 数据
 */
public class CrashStatistics extends AbstractSystemStatusStatistics {

    private static final String TAG = "CrashStatistics";
    private Context mContext;

    public CrashStatistics(Context context) {
        mContext = context;
    }

    @Override
    public void init() {
        super.init();
        mCache.setJsonKey(Constants.KeyNode.KEY_CRASH);
        mCache.setCrashCache(true);
    }

    @Override
    public boolean start() {
        // Each start registers again; an existing handler is kept and only the listener is
        // replaced.
        ExceptionHandler.getInstance().registerExceptionHandler(mContext, new ExceptionHandler.CrashListener() {
            @Override
            public void onCrash(String log) {
                storeCrash(log);
            }
        });
        return true;
    }

    @Override
    public boolean stop() {
        ExceptionHandler.getInstance().unregisterExceptionHandler();
        return true;
    }

    /**
     * Runs on the crashing thread inside uncaughtException, before the previously installed
     * handler is invoked, so caching and notification happen first.
     */
    private void storeCrash(String log) {
        CrashEntity entity = new CrashEntity();
        String UUID = Configuration.getInstance().getUUID();
        Long ts = System.currentTimeMillis();
        // The UUID is followed by the millisecond digits: UUID "abc" at 1234567 ms gives
        // "abc1234567". A null or empty UUID gives an empty crashId.
        String crashId = (TextUtils.isEmpty(UUID)) ? "" : UUID + ts;  //crashId 为 UUID + 时间戳
        // Integer division truncates to whole seconds, so 1234567 ms becomes 1234, while crashId
        // keeps the milliseconds.
        entity.setTs(ts / 1000); //获取当前时间点,10位时间戳
        entity.setLog(log);//log crash 堆栈
        entity.setAppVersion(AppUtil.getVersionName(mContext));
        entity.setCrashId(crashId);
        // The activity name is read from a static field at crash time, whatever it last held.
        entity.setCrashActivityName(ActivityUtil._currentAcitivity);
        mCache.addData(entity); //缓存crash
        mCache.crashNotify(); //通知 crash 缓存
    }
}
