/*
 * Process-wide default uncaught-exception handler that chains to the one it replaced. On an
 * uncaught throwable it formats the stack trace as a string, gives it to the registered
 * CrashListener, then passes the throwable to the earlier handler.
 */
package com.meituan.android.common.performance.statistics.crash;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * crash exception handler
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ExceptionHandler";
    private static ExceptionHandler mInstance;
    private CrashListener mCrashListener;
    private Thread.UncaughtExceptionHandler mExceptionHandler;

    public static ExceptionHandler getInstance() {
        if (mInstance == null) {
            synchronized (ExceptionHandler.class) {
                if (mInstance == null) {
                    mInstance = new ExceptionHandler();
                }
            }
        }
        return mInstance;
    }

    public void registerExceptionHandler(Context context, CrashListener listener) {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installs only if the default is not already an ExceptionHandler. Otherwise
        // mExceptionHandler could end up pointing to this instance, and uncaughtException would
        // call itself endlessly. On a repeat call, only the listener changes.
        if (!(oldHandler instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(this);
            mExceptionHandler = oldHandler;
        }
        mCrashListener = listener;
    }

    public void unregisterExceptionHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Restores the wrapped handler only when an ExceptionHandler is the current default. If
        // another handler was installed later, it stays in place. The listener is not cleared.
        if (current instanceof ExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((ExceptionHandler) current).getWrappedExceptionHandler());
        }
    }

    public Thread.UncaughtExceptionHandler getWrappedExceptionHandler() {
        return mExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Printing into a StringWriter captures the full trace text, including causes, as one
        // string.
        e.printStackTrace(pw);

        if (mCrashListener != null) {
            mCrashListener.onCrash(sw.toString());
        }
        // If no handler existed before registration, nothing further runs after the listener.
        if (mExceptionHandler != null) {
            mExceptionHandler.uncaughtException(t,e);
        }
    }

    public interface CrashListener {
        void onCrash(String log);
    }
}
