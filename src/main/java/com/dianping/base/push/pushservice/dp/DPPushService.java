/*
 * Runs one Worker thread per service instance. The worker registers with the push server for a
 * token, then polls for messages every POLL_INTERVAL until it is stopped. Results reach the main
 * thread through mMainHandler: status broadcasts, storing the token, and handling each message. A
 * message is dropped as expired or duplicate, broadcast as pass-through, or shown as a
 * notification, and a statistics log is sent in every case. On failure the worker reports a code
 * to the monitor, waits with a doubling delay and registers again; start wakes a waiting worker
 * and stop makes it quit.
 */
package com.dianping.base.push.pushservice.dp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.dianping.base.push.pushservice.HWPushMessageReceiver;
import com.dianping.base.push.pushservice.Log;
import com.dianping.base.push.pushservice.Preferences;
import com.dianping.base.push.pushservice.ProcessSafePreferences;
import com.dianping.base.push.pushservice.Push;
import com.dianping.base.push.pushservice.PushMonitorService;
import com.dianping.base.push.pushservice.PushNotificationHelper;
import com.dianping.base.push.pushservice.StatisticsHelper;
import com.dianping.base.push.pushservice.StatisticsProtocol;
import com.dianping.base.push.pushservice.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DP 推送通道：在工作线程中向 DP 推送服务器注册取得 token，之后定时拉取发给该 token 的消息，
 * 按 HWPushMessageReceiver.onPushMsg 的方式处理（过期、重复、透传或通知栏展示、统计日志）。
 * 连接失败后等待一段时间重连；stop 结束连接和服务。
 */
public class DPPushService extends Service {

    private static final String TAG = DPPushService.class.getSimpleName();

    private static final String SERVER_URL = "http://push.example";
    private static final int TIMEOUT = 15000;

    // 拉取新消息的间隔（毫秒）
    private static final long POLL_INTERVAL = 5000;
    // 首次重连前等待的秒数，之后每次失败加倍，最多 MAX_RECONNECT_DELAY 秒
    private static final int RECONNECT_DELAY = 5;
    private static final int MAX_RECONNECT_DELAY = 300;

    private Handler mMainHandler;
    private Worker mWorker;

    public static void start(Context context, String action) {
        Intent intent = new Intent(context, DPPushService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, DPPushService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "start, action = " + (intent == null ? null : intent.getAction()));
        if (mWorker == null) {
            mWorker = new Worker();
            mWorker.start();
        } else {
            // 已在运行：若正在等待重连或下一次拉取，立即进行
            mWorker.wakeUp();
        }
        // START_STICKY asks the system to restart the service after it is killed; the intent can
        // then be null, which the log line above allows for.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "stop");
        if (mWorker != null) {
            // quit stops both loops and aborts any request in progress, so the thread ends without
            // waiting out a timeout.
            mWorker.quit();
            mWorker = null;
        }
        super.onDestroy();
    }

    private class Worker extends Thread {

        /**
         * mLock guards mWoken and is the monitor that pause waits on. mConnection holds the
         * request in flight so that quit, on another thread, can disconnect it.
         */
        private final Object mLock = new Object();
        private volatile boolean mRunning = true;
        private boolean mWoken;
        private volatile HttpURLConnection mConnection;

        Worker() {
            super("DPPushService");
        }

        /**
         * A wake-up is remembered in mWoken, so one given while no pause is waiting makes the next
         * pause return at once.
         */
        void wakeUp() {
            synchronized (mLock) {
                mWoken = true;
                mLock.notifyAll();
            }
        }

        void quit() {
            mRunning = false;
            wakeUp();
            // Disconnecting the live connection makes the blocked read or write in request throw.
            // run then leaves through the !mRunning check without reporting a failure code.
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            // Each outer pass registers, then polls until quit or an exception. A successful
            // register resets the delay, so the doubling counts only failures in a row.
            int delay = RECONNECT_DELAY;
            while (mRunning) {
                sendStatus(Push.STATUS_CONNECTIING, 0);
                boolean connected = false;
                int code;
                try {
                    String token = register();
                    connected = true;
                    delay = RECONNECT_DELAY;
                    monitor(PushMonitorService.CODE_SUCCESS);
                    onTokenReceived(token);
                    sendStatus(Push.STATUS_CONNECTED, 0);
                    while (mRunning) {
                        JSONArray messages = poll(token);
                        for (int i = 0; i < messages.length(); i++) {
                            onMessageReceived(messages.optJSONObject(i));
                        }
                        pause(POLL_INTERVAL);
                    }
                    break;
                } catch (SocketTimeoutException e) {
                    code = PushMonitorService.CODE_TIMEOUT;
                    Log.e(TAG, e.toString());
                } catch (IOException e) {
                    // The same IO failure counts as a send failure before register succeeded and
                    // as a broken connection afterwards. This includes non-2xx answers, which
                    // request turns into IOException.
                    code = connected ? PushMonitorService.CODE_BREAK
                            : PushMonitorService.CODE_SEND_FAIL;
                    Log.e(TAG, e.toString());
                } catch (JSONException e) {
                    code = PushMonitorService.CODE_READ_FAIL;
                    Log.e(TAG, e.toString());
                } catch (Exception e) {
                    code = PushMonitorService.CODE_UNKNOWN_ERROR;
                    Log.e(TAG, e.toString());
                }
                // A failure caused by quit is neither reported to the monitor nor retried.
                if (!mRunning) {
                    break;
                }
                monitor(code);
                sendStatus(Push.STATUS_DISCONNECTED, 0);
                Log.i(TAG, "reconnect after " + delay + "s");
                sendStatus(Push.STATUS_RECONNECT_AFTER, delay);
                pause(delay * 1000L);
                // The delay doubles after each wait and is capped at MAX_RECONNECT_DELAY. Waits
                // run 5, 10, 20, 40, 80 and 160 s, then 300 s each time, because 320 is cut to
                // 300.
                delay = Math.min(delay * 2, MAX_RECONNECT_DELAY);
            }
            // Every exit from the loop reaches this line, so listeners always get a final
            // disconnected status, even when a quit skipped the one inside the loop.
            sendStatus(Push.STATUS_DISCONNECTED, 0);
        }

        /**
         * Waits until millis have passed, a wake-up arrives or quit is called. The remaining time
         * is recomputed after each wait, so an early return from wait does not shorten the pause.
         * The loop condition keeps remaining above zero, so wait(0), which would block without
         * limit, is never called.
         */
        private void pause(long millis) {
            synchronized (mLock) {
                long end = System.currentTimeMillis() + millis;
                long remaining = millis;
                while (mRunning && !mWoken && remaining > 0) {
                    try {
                        mLock.wait(remaining);
                    } catch (InterruptedException e) {
                        return;
                    }
                    remaining = end - System.currentTimeMillis();
                }
                // Clearing the flag here consumes the wake-up, so the following pause waits its
                // full time again.
                mWoken = false;
            }
        }

        /**
         * Sends the app credentials, the device id, the stored pushTag and the token from
         * Push.getToken, and returns the token in the answer. A missing or empty token becomes a
         * JSONException, which run reports as CODE_READ_FAIL.
         */
        private String register() throws IOException, JSONException {
            JSONObject body = new JSONObject();
            body.put("appid", Push.appid);
            body.put("password", Push.appPassword);
            body.put("deviceid", Push.environment.getDeviceId());
            body.put("pushtag", Preferences.getDefault(DPPushService.this).getString("pushTag", ""));
            body.put("token", Push.getToken(DPPushService.this));
            String token = request("POST", "/push/register", body).getString("token");
            if (TextUtils.isEmpty(token)) {
                throw new JSONException("empty token");
            }
            return token;
        }

        private JSONArray poll(String token) throws IOException, JSONException {
            // The token is URL-encoded because it goes in the query string. An answer without a
            // messages array throws JSONException.
            return request("GET", "/push/poll?token=" + URLEncoder.encode(token, "UTF-8"), null)
                    .getJSONArray("messages");
        }

        private JSONObject request(String method, String path, JSONObject body)
                throws IOException, JSONException {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + path)
                    .openConnection();
            mConnection = connection;
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setUseCaches(false);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = connection.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                }
                int responseCode = connection.getResponseCode();
                // Any status outside 200-299 becomes an IOException, which run treats like a
                // network failure.
                if (responseCode / 100 != 2) {
                    throw new IOException(method + " " + path + ": HTTP " + responseCode);
                }
                return new JSONObject(readString(connection.getInputStream()));
            } finally {
                connection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * Reads the whole stream into memory, closes it and decodes the bytes as UTF-8.
     * ThirdPartyTokenManager also uses this method.
     */
    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        is.close();
        return bos.toString("UTF-8");
    }

    private void monitor(int code) {
        if (Push.monitor != null) {
            Push.monitor.pv4(0, "pushconnect", 0, 0, code, 0, 0, 0, null, null);
        }
    }

    // 以下方法把结果交给主线程处理

    private void sendStatus(final int status, final int seconds) {
        // Without Push.needConnStatus, no status broadcast of any kind is sent.
        if (!Push.needConnStatus) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Push.ACTION_RECEIVE_STATUS);
                intent.setPackage(getPackageName());
                intent.putExtra("status", status);
                if (status == Push.STATUS_RECONNECT_AFTER) {
                    intent.putExtra("seconds", seconds);
                }
                sendBroadcast(intent);
            }
        });
    }

    private void onTokenReceived(final String token) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "token received: " + token);
                // The token is committed to the shared preferences before the broadcast goes out,
                // so a receiver in another process that reads pushToken sees the new value.
                ProcessSafePreferences.getDefault(DPPushService.this).setString("pushToken", token);
                Intent intent = new Intent(Push.ACTION_RECEIVE_TOKEN);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
    }

    private void onMessageReceived(final JSONObject message) {
        // optJSONObject gives null for an array entry that is not an object, and such entries are
        // skipped.
        if (message == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMessage(message.toString());
            }
        });
    }

    private void handleMessage(String jsonStr) {
        Log.i(TAG, "msg = " + jsonStr);
        try {
            JSONObject jsonMsg = new JSONObject(jsonStr);
            // A message without pushmsgid throws here and is only logged: no notification is shown
            // and no statistics log is sent.
            String msgId = jsonMsg.getString("pushmsgid");
            long expired = jsonMsg.optLong("expired", 0);
            int status = StatisticsProtocol.STATE_MSG_SHOWED;
            // The channel is added only to the parsed copy, which the notification and the
            // statistics log use. The pass-through broadcast sends the original text.
            jsonMsg.put("pushchannel", StatisticsProtocol.PUSH_CHANNEL_DP);
            // Expiry is checked before the duplicate test, so the id of an expired message is
            // never recorded. An expired value of 0 means the message never expires.
            if (expired != 0 && expired <= TimeUtils.currentTimeMillis(this)) {
                status = StatisticsProtocol.STATE_MSG_EXPIRED;
            } else if (PushNotificationHelper.intance(this).containsMsgId(msgId)) {
                status = StatisticsProtocol.STATE_MSG_DUPLICATED;
            } else {
                int passthrough = jsonMsg.optInt("passthrough", 0);
                if (passthrough == HWPushMessageReceiver.NOTIFY_TYPE_PASS_THROUGH) {
                    Intent intent = new Intent(Push.ACTION_RECEIVE_PASS_THROUGH_MESSAGE);
                    intent.setPackage(getPackageName());
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app's receivers
                    // even when the package is in the stopped state.
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.putExtra("message", jsonStr);
                    sendBroadcast(intent);
                } else {
                    PushNotificationHelper.intance(this).showPushNotification(jsonMsg);
                }
            }
            // One statistics log follows each handled message, with the showed, expired or
            // duplicated state. A pass-through message is logged as showed as well.
            sendStatisticsLog(status, jsonMsg);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * A failing put is logged, and the log is still built and reported with the fields added so
     * far.
     */
    private void sendStatisticsLog(int status, JSONObject jsonMsg) {
        JSONObject params = new JSONObject();
        try {
            params.put("groupid", jsonMsg.optString("groupid", ""));
            params.put("pushmsgid", jsonMsg.optString("pushmsgid", ""));
            params.put("type", jsonMsg.optInt("pushchannel", StatisticsProtocol.PUSH_CHANNEL_DP));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        String statisticsData = StatisticsProtocol.buildStatsLog(this, status, params);
        StatisticsHelper.instance(this).report(statisticsData);
    }
}
