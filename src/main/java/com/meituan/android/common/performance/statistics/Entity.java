/*
 * Base record type; the default toJson returns null.
 */
package com.meituan.android.common.performance.statistics;

import org.json.JSONObject;

/**
 * Entity基类
 * Entity子类必须重写toJson方法来把Entity信息转换为Json
 */
public class Entity {
    /**
     * Entity类型转化为JSONObject
     */
    public JSONObject toJson() {
        return null;
    }
}
