package com.meituan.android.common.performance.cache;

import java.util.Collection;
import java.util.Iterator;

abstract class AbstractCache<E> implements ICache<E> {

	/**
	 * Receives limit and crash notifications forwarded from limitNotify() and crashNotify(); when
	 * it is null those calls do nothing.
	 */
	protected ILimitNotify mLimitNotify;
	protected int mLimitSize;	
	protected int mLocalCacheCount;
	protected boolean mIsCrashCache;
	
	protected String mUrlKey;
	protected String mLocalKey;
	protected String mJsonKey;
	
	public AbstractCache(ILimitNotify limitNotify) {
        mLocalCacheCount = 0;
        // A limit of -1 means unlimited, because subclasses only compare against a limit greater
        // than 0.
        mLimitSize = -1;
		mLimitNotify = limitNotify;
	}

	public AbstractCache(ILimitNotify limitNotify, int limitSize) {
		mLimitNotify = limitNotify;
		mLimitSize = limitSize;
		mLocalCacheCount = 0;
	}

	public void setLimitNotify(ILimitNotify limitNotify) {
		mLimitNotify = limitNotify;
	}
	
	@Override
	public void limitNotify() {
		if (mLimitNotify != null) {
			mLimitNotify.limitNotify();
		}
	}

	@Override
	public void crashNotify() {
		if (mLimitNotify != null) {
			mLimitNotify.crashNotify();
		}
	}

	@Override
	public void setLimit(int limit) {
		mLimitSize = limit;
	}

	@Override
	public boolean addData(E data) {
		return false;
	}

	@Override
	public void getAllData(Collection<? super E> c) {
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void removeData() {
	}
	
	@Override
	public void setUrlKey(final String urlKey) {
		// Null or blank keys are ignored and the previous key is kept. The same applies to the
		// local and JSON keys below.
		if (urlKey == null || urlKey.trim().length() == 0) {
			return ;
		}
		this.mUrlKey = urlKey;
	}
	
	@Override
	public String getUrlKey() {
		return this.mUrlKey;
	}
	
	@Override
	public void setLocalCacheCount(int count) {
		// A negative count is ignored and the previous value is kept; 0 is accepted.
		if (count < 0) {
			return ;
		}
		this.mLocalCacheCount = count;
	}
	
	@Override
	public int getLocalCacheCount() {
		return mLocalCacheCount;
	}
	
	@Override
	public void setLocalKey(String key) {
		if (key == null || key.trim().length() == 0) {
			return ;
		}
		this.mLocalKey = key;
	}
	
	@Override
	public String getLocalKey() {
		return this.mLocalKey;
	}
	
	@Override
	public void setJsonKey(String key) {
		if (key == null || key.trim().length() == 0) {
			return ;
		}
		this.mJsonKey = key;
	}
	
	@Override
	public String getJsonKey() {
		return this.mJsonKey;
	}

	@Override
	public void setCrashCache(boolean isCrashCache) {
		mIsCrashCache = isCrashCache;
	}

	@Override
	public boolean isCrashCache() {
		return mIsCrashCache;
	}

	@Override
	public Iterator<E> iterator() {
		// The iterator has no elements, so for-each over a cache yields nothing unless a subclass
		// overrides this.
		return new Iterator<E>() {
			@Override
			public boolean hasNext() {
				return false;
			}
			@Override
			public E next() {
				return null;
			}
			@Override
			public void remove() {}
		};
	}

}
