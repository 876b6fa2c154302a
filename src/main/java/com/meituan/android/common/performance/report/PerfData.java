/*
 * Holds one cache's entities as JSON, together with the keys and local file count used when
 * storing them.
 */
package com.meituan.android.common.performance.report;

import org.json.JSONArray;

public class PerfData {
    public String mJsonKey; //业务数据的key（区分不同业务）
    public String mLocalKey; //本地缓存的缓存文件命名
    public int mLocalCount; //本地缓存的缓存文件最大个数

    public JSONArray mData = new JSONArray(); //以json的形式缓存业务数据的容器
}
