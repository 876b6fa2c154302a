/*
 * Measures one page's load times for a single name between start and end. The first GUI flag marks
 * when the interface was ready, and total-load flags move the end mark forward, with each
 * non-empty tag counted only once. end turns the marks into elapsed milliseconds, stores a
 * LoadTimeEntity in the class-keyed cache, and resets the state so the next start begins fresh.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import android.text.TextUtils;

import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.statistics.AbstractStatisticsEntity;

import java.util.ArrayList;
import java.util.Iterator;

class LoadingTimeStatistics extends AbstractStatisticsEntity implements ILoadingTimeStatistics {

    /**
     * Tags already applied in the current measurement; it is cleared on store so a tag may count
     * again in the next one.
     */
    private ArrayList<String> mTags;
    private long startTime;
    private long guiLoadTime;
    private long totalLoadTime;
    private String name;

    public LoadingTimeStatistics(String name) {
        mTags = new ArrayList<String>();
        this.name = name;
    }

    @Override
    public void init() {
        super.init();
        // Must follow super.init, since mCache is created there.
        mCache.setJsonKey(Constants.KeyNode.KEY_LOAD_TIME);
    }

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        guiLoadTime = 0L;
        totalLoadTime = 0L;
    }

    @Override
    public void end() {
        storeLoadingTime();
    }

    /**
     * Only the first call per measurement counts. It also seeds totalLoadTime, so total is at
     * least gui even when no total flag comes later.
     */
    public void flagGuiLoadTime() {
        if (guiLoadTime == 0L) {
            guiLoadTime = System.currentTimeMillis();
            totalLoadTime = guiLoadTime;
        }
    }

    public void flagTotalLoadTime() {
        totalLoadTime = System.currentTimeMillis();
    }

    /**
     * Null or empty tags and tags already seen are ignored, so each distinct tag moves the total
     * mark at most once.
     */
    public void flagTotalLoadTime(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        if (isContainsTag(tag)) {
            return;
        }
        mTags.add(tag);
        totalLoadTime = System.currentTimeMillis();
    }

    private boolean isContainsTag(String tag) {
        Iterator<String> iterator = mTags.iterator();
        while (iterator.hasNext()) {
            if (tag.equals(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    private void storeLoadingTime() {
        // A startTime of zero means start was never called or the result was already stored, so
        // end does nothing then.
        if (startTime != 0) {
            // Example: start 1000, gui flag 1150, total flag 1600 gives gui 150 and total 600. If
            // gui was never flagged, 0 - 1000 is negative and becomes 0.
            long guiTime = guiLoadTime - startTime;
            if (guiTime < 0L) {
                guiTime = 0L;
            }

            long tTime = totalLoadTime - startTime;
            if (tTime < 0L) {
                tTime = 0L;
            }
            LoadTimeEntity entity = new LoadTimeEntity();
            entity.setName(name);
            //以下单位均为毫秒
            entity.setGuiLoadTime(guiTime);
            entity.setTotalLoadTime(tTime);

            mCache.addData(entity);

            //将各值置为initial value
            startTime = 0L;
            guiLoadTime = 0L;
            totalLoadTime = 0L;
            mTags.clear();
        }
    }

}
