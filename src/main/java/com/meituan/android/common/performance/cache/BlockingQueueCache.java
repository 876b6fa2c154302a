/*
 * Cache backed by an unbounded LinkedBlockingQueue. Adding data raises the limit notification once
 * the limit is passed, and reading the data drains the queue.
 */
package com.meituan.android.common.performance.cache;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class BlockingQueueCache<E> extends AbstractCache<E> {
   
	private BlockingQueue<E> mDataQueue;
	
	BlockingQueueCache(ILimitNotify limitNotify) {
		super(limitNotify);
		mDataQueue = new LinkedBlockingQueue<E>();
	}

	@Override
	public boolean addData(E data) {
		boolean isAdd = mDataQueue.offer(data);
		// With a limit of 100, the 101st add and every add after it calls limitNotify(), because
		// nothing removes items here. The default limit of -1, or 0, never notifies.
		if (isAdd && mDataQueue.size() > mLimitSize && mLimitSize > 0) {
			limitNotify();
		}
		return isAdd;
	}

	@Override
	public void getAllData(Collection<? super E> c) {
		// Moves every queued item into c and empties the queue, so a second call right after
		// returns nothing.
		mDataQueue.drainTo(c);
	}

	@Override
	public int size() {
		return mDataQueue.size();
	}

	@Override
	public void removeData() {
		mDataQueue.clear();
	}

}
