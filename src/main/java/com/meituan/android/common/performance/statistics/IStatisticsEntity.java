/*
 * Lifecycle contract shared by each statistic registered under a unique key.
 */
package com.meituan.android.common.performance.statistics;

interface IStatisticsEntity {

    /**
     * 注册缓存、初始化参数设置
     */
    void init();

    /**
     * 释放资源
     */
    void release();

    /**
     * 统计数据Key，唯一标识
     */
    String getKey();

}
