/*
 * Resolves an identifier shared between apps through content providers. getUUID first asks this
 * app's own provider for a cached value; if that is empty it checks the provider setup, ranks
 * candidate packages with PackageHelper, queries only the top one's delegate URI, and stores the
 * result through its own provider when the top app is another package. One instance is kept in a
 * static field: init replaces it with given dependencies, and getInstance lazily builds a default
 * one. Query errors are logged and yield null, while a failed setup check throws out of getUUID.
 */
package com.meituan.uuid;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetUUID {

    boolean isNeedVerifyUuidInSdcard = true;

    /**
     * Read and written only inside the two synchronized static methods, so access goes through the
     * class lock.
     */
    private static GetUUID instance;

    final HttpClient client;
    final CustomParamsProvider paramsProvider;


    private GetUUID(HttpClient client, CustomParamsProvider paramsProvider) {
        this.client = client;
        this.paramsProvider = paramsProvider;
    }

    /**
     * Overwrites any existing instance, including a default one created earlier by getInstance.
     */
    public static synchronized void init(HttpClient client, CustomParamsProvider paramsProvider) {
        instance = new GetUUID(client, paramsProvider);
    }

    /**
     * The lazily built default uses a plain DefaultHttpClient and no params provider.
     */
    public static synchronized GetUUID getInstance() {
        if (instance == null) {
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            instance = new GetUUID(defaultHttpClient, null);
        }
        return instance;
    }

    /**
     * Returns the first column of the first row from this app's query URI, or null when there is
     * no cursor, no row, or an exception. The finally block closes the cursor on every path,
     * including the early return.
     */
    public String loadUUIDFromLocalCacheInstant(Context context) {

        Cursor c = null;

        try {

            String packageName = context.getPackageName();

            Uri uri = MTCommonDataProvider.getUri(packageName, MTCommonDataProvider.TYPE_QUERY_UUID);

            c = context.getContentResolver().query(uri, null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            }

        } catch (Exception e) {
            Log.d("UUID", e.getMessage(), e);

        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    // check that applicationId is configured in the gradle file.
    private void checkApplicationId(Context context) {
        // Throws, uncaught by getUUID, when a provider running in this process still has the fixed
        // authority below. If this process is not in the running list, or the system gives no list,
        // the check is skipped.
        PackageManager packageManager = context.getPackageManager();

        // The name of the process with this pid is used as the process-name filter of
        // queryContentProviders.
        String packageName = getAppNameByPID(context, android.os.Process.myPid());

        if (!TextUtils.isEmpty(packageName)) {
            // Lists providers of this uid running in that process.
            List<ProviderInfo> providerInfoList = packageManager.queryContentProviders(packageName, android.os.Process.myUid(), 0);

            if (providerInfoList != null) {
                for (ProviderInfo info : providerInfoList) {
                    if ("com.meituan.uuid.UUIDprovider".equals(info.authority)) {
                        throw new RuntimeException("You haven't configure applicationid in your gradle file");
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the running processes for a matching pid; null when the system gives no list
     * or no entry matches.
     */
    private static String getAppNameByPID(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * 获取UUID, 如果本地缓存中找到UUID，那么直接返回
     * <p/>
     * 否则向优先级最高的app查询UUID, 如果找到且不是本app, 则在本地存一份，并返回
     */
    public String getUUID(Context context) {
        // A non-empty cached value returns at once, skipping the check and the cross-app query.
        String uuid = loadUUIDFromLocalCacheInstant(context);

        if (TextUtils.isEmpty(uuid)) {
            // May throw here before any other app is queried.
            checkApplicationId(context);
            // query the app with the highest priority
            List<String> pkgNameList = PackageHelper.getPackageNameList(context);
            List<String> sortedPkgNameList = PackageHelper.sortPackagesByPriority(context, pkgNameList);
            // Only the highest-ranked package is consulted; if its query returns no row, the
            // result stays empty and no other package is tried.
            if (sortedPkgNameList != null && sortedPkgNameList.size() > 0) {
                String currentApp = sortedPkgNameList.get(0);
                Cursor c = null;
                try {
                    Uri uri = MTCommonDataProvider.getUri(currentApp, MTCommonDataProvider.TYPE_UUID_DELEGATE);
                    c = context.getContentResolver().query(uri, null, null, null, null);
                    if(c != null && c.moveToFirst()){
                            uuid = c.getString(0);
                            // When the top app is this app the value already came from here, so
                            // the write-back runs only for another package, storing it through
                            // this app's own provider.
                            if (!currentApp.equals(context.getPackageName())) {
                                ContentValues cvs = new ContentValues();
                                cvs.put("uuid", uuid);
                                Uri updateUri = MTCommonDataProvider.getUri(context.getPackageName(), MTCommonDataProvider.TYPE_SAVE_UUID_TOSELF);
                                context.getContentResolver().update(updateUri, cvs, null, null);
                            }
                    }
                } catch (Exception e) {
                    Log.d("UUID", e.getMessage(), e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        // Null or empty when neither the cache nor the top-ranked app gave a value.
        return uuid;
    }
}
