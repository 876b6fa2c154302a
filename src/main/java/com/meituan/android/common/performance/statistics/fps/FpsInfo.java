/*
 * Shares one Choreographer frame callback among any number of FrameCallback listeners. The
 * singleton is built on the first getInstance call, and on API 16 and later that call must come
 * from the main thread, or init throws. add queues a listener and posts the Choreographer callback
 * if the queue was empty. On each frame the callback passes the frame time to every listener,
 * drops those whose needExecuteNext returns false, and posts itself again while any remain. Below
 * API 16, or when setup did not produce both objects, add and remove do nothing.
 */
package com.meituan.android.common.performance.statistics.fps;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;
import android.view.Choreographer;

import com.meituan.android.common.performance.utils.LogUtil;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public class FpsInfo {

    /**
     * Set to true only when both the Choreographer and the wrapping callback exist. Every add and
     * remove checks it first.
     */
    private boolean mInit;

    public interface FrameCallback {
        public void doFrame(long frameTimeNanos);

        public boolean needExecuteNext();
    }

    /**
     * The iterator of a LinkedBlockingDeque does not fail when the deque changes, so listeners can
     * be added or removed while doFrame walks the queue.
     */
    private LinkedBlockingDeque<FrameCallback> mFrameCallbacks = new LinkedBlockingDeque<FrameCallback>();
    private Choreographer mChoreographer;
    private Choreographer.FrameCallback mFrameCallback;

    private static volatile FpsInfo sFpsAnalyser;

    public static FpsInfo getInstance() {
        if (sFpsAnalyser == null) {
            synchronized (FpsInfo.class) {
                if (sFpsAnalyser == null) {
                    sFpsAnalyser = new FpsInfo();
                }
            }
        }
        return sFpsAnalyser;
    }

    private FpsInfo() {
        mInit = false;
        if (Build.VERSION.SDK_INT >= 16) {
            init();
        }
    }

    @TargetApi(16)
    private void init() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("need main thread");
        }
        try {
            mChoreographer = Choreographer.getInstance();
            mFrameCallback = new Choreographer.FrameCallback() {

                @Override
                public void doFrame(long frameTimeNanos) {
                    Iterator<FrameCallback> it = mFrameCallbacks.iterator();
                    FrameCallback frameCallback;
                    while (it.hasNext()) {
                        frameCallback = it.next();
                        frameCallback.doFrame(frameTimeNanos);
                        // needExecuteNext is read after doFrame, so a listener can end itself
                        // during the frame it is handling.
                        if (!frameCallback.needExecuteNext()) {
                            it.remove();
                        }
                    }
                    // keep receiving frames while any callback is registered
                    if (mFrameCallbacks.size() > 0) {
                        mChoreographer.postFrameCallback(mFrameCallback);
                    }
                }
            };
        } catch (Exception e) {
            LogUtil.e(FpsInfo.class.getSimpleName(), e.toString());
        }
        if (mChoreographer != null && mFrameCallback != null) {
            mInit = true;
        }
    }

    public void add(FrameCallback frameCallback) {
        if (Build.VERSION.SDK_INT >= 16) {
            addApi(frameCallback);
        }
    }

    @TargetApi(16)
    private void addApi(FrameCallback frameCallback) {
        if (mInit) {
            int oldSize = mFrameCallbacks.size();
            // contains keeps each listener in the queue at most once, so a repeated add does not
            // deliver a frame to it twice.
            if (!mFrameCallbacks.contains(frameCallback)) {
                mFrameCallbacks.add(frameCallback);
            }
            // The callback is posted only when the queue was empty before this add, because a
            // non-empty queue means the running callback already posts itself again every frame.
            if (oldSize == 0) {
                mChoreographer.postFrameCallback(mFrameCallback);
            }
        }
    }

    public void remove(FrameCallback frameCallback) {
        if (Build.VERSION.SDK_INT >= 16 && mInit) {
            // Removal does not cancel a pending post. That frame still fires, finds the queue
            // empty and does not post again.
            mFrameCallbacks.remove(frameCallback);
        }
    }
}
