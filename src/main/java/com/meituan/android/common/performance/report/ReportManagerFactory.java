/*
 * Lazily creates one shared ReportManagerDefault using double-checked locking on a volatile field;
 * release frees it and clears the field so the next getInstance builds a fresh one.
 */
package com.meituan.android.common.performance.report;

public class ReportManagerFactory {

    private static volatile IReportManager mInstance = null;
    public static IReportManager getInstance() {
        if (mInstance == null) {
            synchronized (ReportManagerFactory.class) {
                if (mInstance == null) {
                    mInstance = new ReportManagerDefault();
                }
            }
        }
        return mInstance;
    }

    public static void release() {
        mInstance.release();
        mInstance = null;
    }

}
