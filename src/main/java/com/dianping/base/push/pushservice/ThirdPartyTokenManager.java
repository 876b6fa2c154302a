/*
 * Sends a third-party channel token, together with the current push token and the channel type, to
 * the bind endpoint. The result code is the HTTP status, replaced by the response's own code field
 * when the status is 2xx. Only a code equal to CODE_SUCCESS stores the token as hwPushToken. Every
 * attempt, successful or not, reports its code to the monitor under pushbind.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;

import com.dianping.base.push.pushservice.dp.DPPushService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 把第三方推送通道（如华为 type 4）的 token 绑定到 DP 推送 token 上，
 * 服务端据此可经第三方通道下发消息。绑定成功后把该 token 记为 "hwPushToken"。
 */
public class ThirdPartyTokenManager {

    private static final String TAG = ThirdPartyTokenManager.class.getSimpleName();

    private static final String BIND_URL = "http://push.example/push/bind";
    private static final int TIMEOUT = 15000;

    private static ThirdPartyTokenManager instance;

    private final Context mContext;

    private ThirdPartyTokenManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * One shared instance is created on the first call and kept for the life of the process.
     */
    public static synchronized ThirdPartyTokenManager instance(Context context) {
        if (instance == null) {
            instance = new ThirdPartyTokenManager(context);
        }
        return instance;
    }

    public void bindToken(final int type, final String token) {
        // Each call gets its own thread with no queue or deduplication, so two quick calls run two
        // requests at once. Whichever success finishes last leaves its token in hwPushToken.
        new Thread() {
            @Override
            public void run() {
                bindInternal(type, token);
            }
        }.start();
    }

    private void bindInternal(int type, String token) {
        int code;
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("token", Push.getToken(mContext));
            body.put("type", type);
            body.put("thirdtoken", token);

            connection = (HttpURLConnection) new URL(BIND_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            code = connection.getResponseCode();
            if (code / 100 == 2) {
                InputStream is = connection.getInputStream();
                JSONObject result = new JSONObject(DPPushService.readString(is));
                // A 2xx body without a code field keeps the HTTP status as the result.
                code = result.optInt("code", code);
            }
            if (code == PushMonitorService.CODE_SUCCESS) {
                ProcessSafePreferences.getDefault(mContext).setString("hwPushToken", token);
                Log.i(TAG, "third party token bound, type = " + type);
            } else {
                Log.i(TAG, "failed to bind third party token, code = " + code);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Any exception, including an unreadable response body, is reported as CODE_SEND_FAIL.
            code = PushMonitorService.CODE_SEND_FAIL;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (Push.monitor != null) {
            // The result code is passed in the duration argument of pv4.
            Push.monitor.pv4(0, "pushbind", 0, 0, code, 0, 0, 0, null, null);
        }
    }
}
