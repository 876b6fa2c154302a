package com.meituan.android.common.performance.cache;

/**
 * description: cache data limit async notify
 */
public interface ILimitNotify {
	
	/**
	 * description: Receiving data count limit notify
	 */
	void limitNotify();

	/**
	 * The cache manager responds by handing all cached data to crash storage.
	 */
	void crashNotify();
}
