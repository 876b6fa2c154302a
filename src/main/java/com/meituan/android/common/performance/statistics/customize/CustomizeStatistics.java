/*
 * Caches caller-defined records. post builds a CustomizeEntity from a type, a metric map and an
 * optional tag map, and adds it to the cache that init keys for customized data. start and stop
 * only defer to the base class.
 */
package com.meituan.android.common.performance.statistics.customize;

import android.text.TextUtils;

import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.statistics.AbstractSystemStatusStatistics;

import java.util.Map;

/**
 * 用户自定义数据
 */
public class CustomizeStatistics extends AbstractSystemStatusStatistics {
    @Override
    public void init() {
        super.init();
        // The JSON key is "Customize" with a capital C.
        mCache.setJsonKey(Constants.KeyNode.KEY_CUSTOMIZE);
    }

    @Override
    public boolean start() {
        return super.start();
    }

    @Override
    public boolean stop() {
        return super.stop();
    }

    public void post(String type, Map<String, Object> metrics, Map<String, Object> tagMap) {
        storeCustomizeData(type,metrics,tagMap);
    }

    private void storeCustomizeData(String type, Map<String, Object> metrics, Map<String, Object> tagMap) {
        // A null or empty type, or null metrics, drops the record without notice; a null tagMap is
        // accepted.
        if(TextUtils.isEmpty(type) || metrics==null) return ;
        CustomizeEntity customizeEntity = new CustomizeEntity();
        customizeEntity.setType(type);
        customizeEntity.setMetrics(metrics);
        customizeEntity.setTags(tagMap);
        mCache.addData(customizeEntity);
    }


}
