/*
 * Reports this process's JVM heap in KiB: shifting right by 10 divides Runtime's byte counts by
 * 1024.
 */
package com.meituan.android.common.performance.statistics.memory;

public class MemoryInfo {
    /**
     * 取得内存总大小
     */
    public long totalSize() {
        return Runtime.getRuntime().totalMemory() >> 10;
    }

    /**
     * 取得内存空闲大小
     */
    public long freeSize() {
        return Runtime.getRuntime().freeMemory() >> 10;
    }

    public long useSize() {
        return totalSize() - freeSize();
    }
}
