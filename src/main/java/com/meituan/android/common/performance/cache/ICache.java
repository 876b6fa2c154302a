package com.meituan.android.common.performance.cache;

import java.util.Collection;

public interface ICache<E> extends Iterable<E>, ILimitNotify {
	
	/**
	 * description: add data to cache queue
	 * @param data
	 * @return true: success  false: error
	 */
	boolean addData(E data);
	
	/**
	 * Moves every entry into c. BlockingQueueCache is left empty afterwards.
	 */
	void getAllData(Collection<? super E> c);
	
	/**
	 * description: get cache size
	 * @return
	 */
	int size();
	
	/**
	 * description: remove all cache data
	 */
	void removeData();

	/**
	 * A limit of zero or less turns off limit notification in BlockingQueueCache.
	 */
	void setLimit(int limit);
	
	void setUrlKey(String key);
	
	String getUrlKey();
	
	void setLocalCacheCount(int count);
	
	int getLocalCacheCount();
	
	void setLocalKey(String key);
	
	String getLocalKey();
	
	void setJsonKey(String key);
	
	String getJsonKey();

	void setCrashCache(boolean isCrashCache);

	boolean isCrashCache();
}
