package com.meituan.android.common.performance.statistics.memory;

/**
 * Sizes are in KiB of this process's Java heap, not device memory. For example, 2048 bytes gives
 * 2.
 */
public class MemoryInfo {
    /**
     * 取得内存总大小
     */
    public long totalSize() {
        Runtime info = Runtime.getRuntime();
        long memtotal = info.totalMemory() >> 10;
        return memtotal;
    }

    /**
     * 取得内存空闲大小
     */
    public long freeSize() {
        Runtime info = Runtime.getRuntime();
        long memfree = info.freeMemory() >> 10;

        return memfree;
    }

    public long useSize() {
        Long userMem = totalSize() - freeSize();

        return userMem;
    }
}
