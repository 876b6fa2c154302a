package com.meituan.android.common.performance.thread;

import com.meituan.android.common.performance.utils.LogUtil;
import com.meituan.android.common.performance.utils.ThreadPoolUtil;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sampling clock: while it runs, every registered listener's onExecute is called about once a
 * second on the ThreadPoolUtil pool. A listener whose needExecuteNext is false after its call is
 * dropped, and the clock stops once no listener is left.
 */
public class MonitorThreadM {

    private static final String TAG = "MonitorThreadM";
    private static final long PERIOD = 1000L;

    private static volatile MonitorThreadM mInstance;

    private CopyOnWriteArrayList<MonitorListener> mListeners = new CopyOnWriteArrayList<MonitorListener>();
    private ScheduledFuture<?> mFuture;

    public interface MonitorListener {
        /**
         * One tick. Returns whether a sample was taken.
         */
        boolean onExecute();

        /**
         * false drops the listener after this tick.
         */
        boolean needExecuteNext();
    }

    public static MonitorThreadM getInstance() {
        if (mInstance == null) {
            synchronized (MonitorThreadM.class) {
                if (mInstance == null) {
                    mInstance = new MonitorThreadM();
                }
            }
        }
        return mInstance;
    }

    /**
     * A listener already registered is not added twice.
     */
    public void add(MonitorListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void remove(MonitorListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts the clock if a listener is registered and it is not running (after
     * ThreadPoolUtil.release a new pool is taken).
     */
    public synchronized void judgeStart() {
        if (mListeners.isEmpty()) {
            return;
        }
        if (mFuture == null || mFuture.isDone()) {
            mFuture = ThreadPoolUtil.getScheduledPool().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, PERIOD, PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the clock once no listener is registered.
     */
    public synchronized void judgeStop() {
        if (mListeners.isEmpty() && mFuture != null) {
            mFuture.cancel(false);
            mFuture = null;
        }
    }

    private void tick() {
        for (MonitorListener listener : mListeners) {
            try {
                listener.onExecute();
            } catch (Exception e) {
                LogUtil.e(TAG, "tick: " + e.getMessage(), e);
            }
            if (!listener.needExecuteNext()) {
                mListeners.remove(listener);
            }
        }
        judgeStop();
    }
}
