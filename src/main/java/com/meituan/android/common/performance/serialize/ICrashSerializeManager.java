/*
 * Generic contract for a crash serializer: report directly, store crash data with its linked data,
 * and release resources.
 */
package com.meituan.android.common.performance.serialize;

interface ICrashSerializeManager<E,F> {

    /**
     * 直接上报crash
     */
    void startReport();


    /**
     * crash数据存储
     */
    void startSerialize(E crashData, F linkedData);


    /**
     * 释放资源
     */
    void release();

}
