/*
 * Holds one process-wide UUID. It is filled first from a fast local cache read and, if that gives
 * nothing, from a background fetch. The callback fires synchronously after the cache read and
 * again on the main thread when a fetch completes. If a UUID is already stored, initUuid returns
 * without calling the callback. getUuid returns whatever is stored so far, which can be empty
 * before or during a fetch.
 */
package com.meituan.retailb.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meituan.uuid.GetUUID;

public class UuidUtils {

    private String mUUID;

    private boolean mRegistering;

    /**
     * The instance is created when getInstance first touches this holder, and JVM class
     * initialization runs that only once.
     */
    private static class InstanceHolder {

        private static final UuidUtils INSTANCE = new UuidUtils();
    }

    private UuidUtils() {
    }

    public static UuidUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public interface UuidCallBack {

        void call(String uuid);
    }

    public void initUuid(final Context context, final UuidCallBack callBack) {
        if (TextUtils.isEmpty(mUUID)) {
            synchronized (this) {
                if (TextUtils.isEmpty(mUUID)) {
                    mUUID = GetUUID.getInstance().loadUUIDFromLocalCacheInstant(context);
                    // Reports the cached value even when it is empty, so callers must handle an
                    // empty UUID here.
                    handleCallBack(callBack);
                }
            }
        }

        if (TextUtils.isEmpty(mUUID)) {
            synchronized (this) {
                // mRegistering stops a second fetch while one is pending. A caller arriving then
                // gets only the synchronous callback, never the fetched value.
                if (TextUtils.isEmpty(mUUID) && !mRegistering) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The task is created on the main thread, so onPreExecute and onPostExecute
                    // run there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AsyncTask<Void, Void, String>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    mRegistering = true;
                                }

                                @Override
                                protected String doInBackground(Void... params) {
                                    return GetUUID.getInstance().getUUID(context);
                                }

                                @Override
                                protected void onPostExecute(String uuid) {
                                    super.onPostExecute(uuid);
                                    // An empty result is stored as is, and the next initUuid call
                                    // fetches again.
                                    mUUID = uuid;
                                    mRegistering = false;
                                    handleCallBack(callBack);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });

                }
            }
        }
    }

    private void handleCallBack(UuidCallBack callBack) {
        if (callBack != null) {
            callBack.call(mUUID);
        }
    }

    /**
     * Must call {@link #initUuid(Context, UuidCallBack)} before getting uuid.
     *
     * @return uuid
     */
    public String getUuid() {
        return mUUID;
    }
}
