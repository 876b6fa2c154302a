/*
 * Receives callbacks from the pushagent SDK and connects them to the app's own push pipeline.
 * onToken binds the vendor token through ThirdPartyTokenManager, but only when it differs from the
 * stored hwPushToken and the app's own push token already exists. onPushMsg decodes the payload as
 * UTF-8 JSON and tags it with the HW channel. It classifies the message as expired, duplicate or
 * shown, then either broadcasts it as pass-through or posts a notification, and reports a
 * statistics log in each of these cases. onEvent opens the URL carried by a clicked notification.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class HWPushMessageReceiver extends PushEventReceiver {

    private static final String TAG = HWPushMessageReceiver.class
            .getSimpleName();

    public static final int NOTIFY_TYPE_PASS_THROUGH = 1;

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // A null or empty token returns here, so the stored-token lookup and binding below only
        // ever see a non-empty value.
        if (TextUtils.isEmpty(token)) {
            Log.i(TAG, "token is null, return");
            return;
        }

        Log.i(TAG, "token received: " + token);

        String lastToken = getHWPushToken(context);
        // getHWPushToken returns "" when nothing is stored, so equals cannot throw, and a
        // non-empty token can only match a previously stored one.
        if (lastToken.equals(token)) {
            Log.i(TAG, "token == local token");
        } else {
            // Binding needs the app's own push token. Without it, a monitor event with
            // CODE_NO_DPPUSH_TOKEN is sent when a monitor exists, and no bind is attempted.
            if (TextUtils.isEmpty(Push.getToken(context))) {
                Log.i(TAG, "dppush token is null");
                if (Push.monitor != null) {
                    Push.monitor.pv4(0, "pushbind",
                            0, 0, PushMonitorService.CODE_NO_DPPUSH_TOKEN, 0, 0,
                            0, null, null);
                }
                return;
            }
            try {
                // Any exception from binding is logged and swallowed, so the SDK callback always
                // returns normally.
                ThirdPartyTokenManager.instance(context).bindToken(4, token);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        Log.i(TAG, "push msg received");
        try {
            String jsonStr = new String(msg, "UTF-8");
            Log.i(TAG, "msg = " + jsonStr);
            JSONObject jsonMsg = new JSONObject(jsonStr);
            // getString throws when pushmsgid is missing. The generic catch then handles it, so no
            // notification is shown and no statistics are sent.
            String msgId = jsonMsg.getString("pushmsgid");
            long expired = jsonMsg.optLong("expired", 0);
            int status = StatisticsProtocol.STATE_MSG_SHOWED;
            // The channel is written into the message before it is shown or reported.
            // sendStatisticsLog therefore reads this value rather than its own default.
            jsonMsg.put("pushchannel", StatisticsProtocol.PUSH_CHANNEL_HW);
            // An expired value of 0 or absent means no expiry. For example, expired 1000 with
            // current time 2000 gives STATE_MSG_EXPIRED. Expiry is checked before duplicates, so
            // an expired duplicate is reported as expired.
            if (expired != 0 && expired <= TimeUtils.currentTimeMillis(context)) {
                status = StatisticsProtocol.STATE_MSG_EXPIRED;
            } else if (PushNotificationHelper.intance(context).containsMsgId(
                    msgId)) {
                status = StatisticsProtocol.STATE_MSG_DUPLICATED;
            } else {
                int passthrough = jsonMsg.optInt("passthrough", 0);
                // Only passthrough equal to 1 broadcasts the raw JSON string. Any other value,
                // including a missing key, posts a notification, and both paths report
                // STATE_MSG_SHOWED.
                if (passthrough == NOTIFY_TYPE_PASS_THROUGH) {
                    sendPassThroughMsg(context, jsonStr);
                } else {
                    PushNotificationHelper.intance(context).showPushNotification(jsonMsg);
                }
            }
            sendStatisticsLog(context, status, jsonMsg);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // The result is false on every path, including success.
        return false;
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        Log.i(TAG, "onEvent");
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event)) {
            Log.i(TAG, "NOTIFICATION_OPENED");
            try {
                // The extra is parsed as a JSON array and only the first element's url is used.
                // Null extras, malformed JSON or an empty array throw, and the catch below logs
                // the failure.
                String msgString = extras.getString("pushMsg");
                JSONArray msgArray = new JSONArray(msgString);
                JSONObject data = (JSONObject) msgArray.get(0);
                String url = data.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    // NEW_TASK is needed because the activity is started from a receiver context
                    // rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Log.e(TAG, "onNotificationMessageClicked, enter catch");
                e.printStackTrace();
            }
        }
        // The superclass handler runs for every event, after any click handling above.
        super.onEvent(context, event, extras);
    }

    /**
     * If a put fails, the error is logged and the report is still built from whatever params were
     * added before the failure.
     */
    private void sendStatisticsLog(Context context, int status,
            JSONObject jsonMsg) {
        JSONObject params = new JSONObject();
        try {
            params.put("groupid", jsonMsg.optString("groupid", ""));
            params.put("pushmsgid", jsonMsg.optString("pushmsgid", ""));
            params.put("type",
                    jsonMsg.optInt("pushchannel", StatisticsProtocol.PUSH_CHANNEL_HW));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        String statisticsData = StatisticsProtocol.buildStatsLog(context,
                status, params);
        StatisticsHelper.instance(context).report(statisticsData);
    }

    /**
     * Returns true only when a non-empty string was broadcast.
     */
    private boolean sendPassThroughMsg(Context context, String jsonMsg) {
        boolean result = false;
        if (!TextUtils.isEmpty(jsonMsg)) {
            Intent intent = new Intent(Push.ACTION_RECEIVE_PASS_THROUGH_MESSAGE);
            // Lets receivers in packages that are in the stopped state still get this broadcast.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("message", jsonMsg);
            context.sendBroadcast(intent);
            result = true;
        }
        return result;
    }

    /**
     * Returns the stored vendor token, or "" when none is saved.
     */
    public String getHWPushToken(Context context) {
        return ProcessSafePreferences.getDefault(context).getString(
                "hwPushToken", "");
    }

}
