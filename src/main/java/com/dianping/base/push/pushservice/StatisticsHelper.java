/*
 * Sends statistics log entries to a report endpoint by HTTP POST on a background thread, batching
 * each new entry with the logs already cached in a local database. Each send merges the cached
 * logs and the new log into one JSON object under "logarray". On a 2xx response the cached logs
 * are removed. On any other status or any exception, only the new log is cached for a later
 * attempt. A shared instance is available through the synchronized instance method.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统计日志上报模块.
 */
public class StatisticsHelper {

	private static final String REPORT_URL_BETA = "http://203.0.113.10/sdklog/report";
	private static final String REPORT_URL = "http://report.example/sdklog/report";
	private static final String TAG = StatisticsHelper.class.getSimpleName();
	private static final int TIMEOUT = 15000;

	private static final String SDKVERSION = "41";

	private Context mContext;

	private StatisticsDBManager mDbManager;

	/**
	 * Created lazily by instance(context), so the context of the first caller is the one kept.
	 */
	private static StatisticsHelper instance = null;

	public StatisticsHelper(Context context) {
		mContext = context;
		mDbManager = new StatisticsDBManager(context);
	}

	public static synchronized StatisticsHelper instance(Context context) {
		if (instance == null) {
			instance = new StatisticsHelper(context);
		}
		return instance;
	}

	/**
	 * 上报日志.
	 */
	public synchronized void report(final String log) {
		// Null or empty logs are dropped without starting a thread.
		if (!TextUtils.isEmpty(log)) {
			new Thread() {

				@Override
				public void run() {
					reportInternal(log);
				}

			}.start();
		}
	}

	private void reportInternal(String log) {

		HttpURLConnection connection = null;
		OutputStream os = null;

		try {
			URL url;
			// The beta endpoint is used when the push environment reports beta for this context.
			if (Push.environment.isBeta(this.mContext)) {
				url = new URL(REPORT_URL_BETA);
			} else {
				url = new URL(REPORT_URL);
			}
			connection = (HttpURLConnection) url.openConnection();
			connection
					.setRequestProperty("PushToken", Push.getToken(mContext));
			connection.setRequestProperty("SdkVersion", SDKVERSION);
			connection.setRequestProperty("AppName", Push.appid);
			connection.setRequestProperty("PhoneType",
					String.valueOf(1));
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT);
			connection.setUseCaches(false);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			ArrayList<String> cachedLogs = mDbManager.getCachedLogs();
			// The new log goes last, after every cached entry. Each entry must parse as a JSON
			// object, or the catch below caches the new log instead of sending the batch.
			cachedLogs.add(log);

			JSONArray logsArray = new JSONArray();
			for (String logStr : cachedLogs) {
				JSONObject tempObj = new JSONObject(logStr);
				logsArray.put(tempObj);
			}
			JSONObject logObject = new JSONObject();
			logObject.put("logarray", logsArray);

			os = connection.getOutputStream();
			os.write(logObject.toString().getBytes("UTF-8"));

			// Integer division keeps only the status class: 204 / 100 = 2 counts as success, while
			// 302 gives 3 and counts as failure.
			if (connection.getResponseCode() / 100 == 2) {
				Log.i(TAG, "Log sended successfully, count = "
						+ cachedLogs.size());
				mDbManager.removeCachedLogs();

			} else {
				Log.i(TAG, "Failed to send log: "
						+ connection.getResponseMessage() + "; cache to database");
				mDbManager.cacheLog(log);

			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Log.i(TAG, "Failed to send log, cache to database");
			mDbManager.cacheLog(log);

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

}
