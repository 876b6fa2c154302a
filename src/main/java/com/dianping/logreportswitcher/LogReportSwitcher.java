/*
 * Decides whether a log type may be reported for an app id, using a per-app config fetched over
 * HTTP. isLogReport reads the cached Switcher for the app id. While no successful config holds the
 * type, it starts a background fetch and answers true. sendReportRequest uses mRequestHashMap as
 * an in-flight marker, so only one fetch per app id runs at a time. execSync parses the JSON reply
 * into a Switcher stored in mSwitcherHashMap and clears the marker in its finally block, so a
 * failed fetch is retried on the next call.
 */
package com.dianping.logreportswitcher;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogReportSwitcher {

    /**
     * isLogReport accepts these names ignoring case, but the status map is keyed by these exact
     * strings, so a type such as "CRASH" passes the check, finds no LogStatus, triggers a fetch
     * and gets true.
     */
    public static final String LOG_TYPE_CAT = "base";
    public static final String LOG_TYPE_CRASH = "crash";
    public static final String LOG_TYPE_CODE_LOG = "codelog";

    /**
     * The query string ends with '&' so that execSync can append "appId=" and the id directly.
     */
    private static final String URL = "http://logswitch.example/broker-service/api/config?v=1&";

    /**
     * Created lazily by instance(), which is synchronized so concurrent first calls get one shared
     * object.
     */
    private static LogReportSwitcher instance;

    /** Unique Request Key. Both maps are shared with the fetch threads. */
    private Map<String, Request> mRequestHashMap = Collections.synchronizedMap(new HashMap<String, Request>());
    /**
     * Maps an app id to its last successfully parsed config; later successful fetches replace
     * entries, and nothing here removes them.
     */
    private Map<String, Switcher> mSwitcherHashMap = Collections.synchronizedMap(new HashMap<String, Switcher>());

    public static synchronized LogReportSwitcher instance() {
        if (instance == null) {
            instance = new LogReportSwitcher();
        }
        return instance;
    }

    /**
     * check whether this type log report allow or not
     *
     * @param type should be one of {@link #LOG_TYPE_CAT} {@link #LOG_TYPE_CRASH}
     *             {@link #LOG_TYPE_CODE_LOG}
     * @return false if the type is illegal or the server side config disables it.
     * <p/>
     * WILL CONTINUE REQUEST SERVER SIDE CONFIG
     */
    public boolean isLogReport(String type, String appid) {
        if (LOG_TYPE_CAT.equalsIgnoreCase(type) || LOG_TYPE_CRASH.equalsIgnoreCase(type)
                || LOG_TYPE_CODE_LOG.equalsIgnoreCase(type)) {
            // A cached switcher counts only if the fetch succeeded and its status map is set;
            // every other path falls through to a new fetch request.
            if (mSwitcherHashMap != null && mSwitcherHashMap.containsKey(appid)) {
                Switcher switcher = mSwitcherHashMap.get(appid);
                if (switcher != null && switcher.isReqSuccess() && switcher.getStatusHashMap() != null) {
                    LogStatus logStatus = switcher.getStatusHashMap().get(type);
                    if (logStatus != null) {
                        // Server side config has done only when this condition has achieved
                        return logStatus.isUpload();
                    } else { // not support this type
                        sendReportRequest(URL, appid, type);
                    }
                } else {
                    sendReportRequest(URL, appid, type);
                }
            } else {
                sendReportRequest(URL, appid, type);
            }
            // Reporting is permitted while the config is missing, still loading, or lacks this
            // type.
            return true;
        } else {
            Log.e("LogReportSwitcher", "illegal type:" + type);
            return false;
        }
    }

    /**
     * when param appId changed you can call this to new config
     */
    public void forceUpdateConfig(String appid) {
        // The type argument does not change the request, since every fetch refreshes all three
        // statuses; if a fetch for this app id is already running, nothing new is sent.
        sendReportRequest(URL, appid, LOG_TYPE_CAT);
    }

    private void sendReportRequest(final String url, final String appid, final String type) {
        Request request = new Request(appid);
        // putIfAbsent returns null only when no request for this app id is in flight, so repeated
        // calls during a fetch start no extra threads.
        if (mRequestHashMap.putIfAbsent(appid, request) == null) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        execSync(url, appid, type);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    private void execSync(String remoteUrl, String appid, String type) {
        if (!TextUtils.isEmpty(remoteUrl)) {
            // With appid "42" the request goes to the base URL followed by "appId=42".
            String urlWithAppid = remoteUrl + "appId=" + appid;
            HttpURLConnection connection = null;
            BufferedReader in = null;
            try {
                URL url = new URL(urlWithAppid);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(15 * 1000);
                connection.setConnectTimeout(20 * 1000);
                connection.setRequestMethod("GET");
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // The body's lines are joined without separators into one string before JSON
                // parsing.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                // For error statuses getInputStream already throws IOException, so the catch below
                // handles those and no switcher is stored.
                int s_code = connection.getResponseCode();
                if (s_code == HttpURLConnection.HTTP_OK) { //成功
                    JSONObject json = new JSONObject(response.toString());
                    Switcher switcher = new Switcher();
                    switcher.setAppid(appid);
                    // optBoolean gives false for a missing or non-boolean key, so a reply of
                    // {"base":true} allows base but blocks crash and codelog.
                    LogStatus cat = new LogStatus(LOG_TYPE_CAT, json.optBoolean(LOG_TYPE_CAT));
                    LogStatus crash = new LogStatus(LOG_TYPE_CRASH, json.optBoolean(LOG_TYPE_CRASH));
                    LogStatus codelog = new LogStatus(LOG_TYPE_CODE_LOG, json.optBoolean(LOG_TYPE_CODE_LOG));
                    HashMap<String, LogStatus> statusHashMap = new HashMap<>();
                    statusHashMap.put(LOG_TYPE_CAT, cat);
                    statusHashMap.put(LOG_TYPE_CRASH, crash);
                    statusHashMap.put(LOG_TYPE_CODE_LOG, codelog);
                    switcher.setStatusHashMap(statusHashMap);
                    switcher.setReqSuccess(true);

                    // The switcher is fully built before being put, so readers see either the old
                    // config or the complete new one.
                    mSwitcherHashMap.put(appid, switcher);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // release the key so that a failed request can be sent again
                mRequestHashMap.remove(appid);
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * 每次不同的appid请求都会生成一个唯一的Request对象
     * 以appid为唯一key
     * 请求结束后remove掉当前key
     * 这样请求失败的key会在下次调用isLogReport()时继续请求
     */
    class Request {
        /**
         * Only the presence of the map key is used; this field is never read by the shown code.
         */
        String appid;

        public Request(String id) {
            this.appid = id;
        }
    }

}
