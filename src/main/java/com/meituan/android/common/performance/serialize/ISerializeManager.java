/*
 * Contract for serializing data of type E, with release to free resources.
 */
package com.meituan.android.common.performance.serialize;

interface ISerializeManager<E> {

    /**
     * 缓存和上报
     */
    void startSerialize(E data);


    /**
     * 释放资源
     */
    void release();

}
