/*
 * Receives broadcasts from the push service. Pass-through messages become a local notification
 * plus a React Native event, and token broadcasts forward the current push token. Other actions
 * and null intents are ignored.
 */
package com.meituan.retailb.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dianping.base.push.pushservice.Push;
import com.meituan.retailb.android.manager.EventDispatcher;
import com.meituan.retailb.android.push.NotificationHelper;
import com.meituan.retailb.android.push.RetailbPushEnvironment;
import com.meituan.retailb.android.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收灵通云推服务发送的消息 {@link Intent}
 */

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dianping.dpmtpush.RECEIVE_PASS_THROUGH_MESSAGE".equals(action)) {
                handlePushMsg(intent, context);
            } else if ("com.dianping.dpmtpush.RECEIVE_TOKEN".equals(action)) {
                handlePushToken(context);
            }
        }
    }

    /**
     * Parses the JSON in the message extra; malformed JSON is swallowed, so nothing is shown or
     * sent.
     */
    private void handlePushMsg(Intent intent, Context context) {
        String message = intent.getStringExtra("message");
        try {
            JSONObject jsonObject = new JSONObject(message);
            String appname = jsonObject.optString("appname", "");
            String pushmsgid = jsonObject.optString("pushmsgid", "");
            String title = jsonObject.optString("title", "");
            String content = jsonObject.optString("content", "");
            String uri = jsonObject.optString("url", "");
            // Defaults to "0", which NotificationHelper maps to all default alerts when the app is
            // in the background.
            String soundType = jsonObject.optString("sound", "0");
            int channel = jsonObject.optInt("channel", 0);
            JSONObject extraObj = jsonObject.optJSONObject("extra");

            String soundUri=null;
            if(extraObj != null) {
                // An extra object without sound yields an empty string, which NotificationHelper
                // treats like no custom sound, so it falls back to soundType.
                soundUri = extraObj.optString("sound", "");
            }

            // App name equal to this package, non-empty title and content, and an accepted url
            // must all hold; failing any one drops the message silently. The title serves as both
            // ticker and title, and React Native receives the raw message string.
            if (!TextUtils.isEmpty(appname) && TextUtils.equals(appname, context.getPackageName())
                    && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && verifyUri(uri)) {
                NotificationHelper.getIns()
                        .sendNotification(context, channel, pushmsgid, title, title, content, soundType,
                                soundUri, Uri.parse(uri));
                EventDispatcher.getInstance().sendRnEvent(Constants.Push.RN_PUSH_ACHIEVE_EVENT, message);
            }

        } catch (JSONException e) {
        }
    }

    private void handlePushToken(Context context) {
        String token = Push.getToken(context);
        if (!TextUtils.isEmpty(token)) {
            EventDispatcher.getInstance().sendRnEvent(Constants.Push.RN_PUSH_TOKEN_UPDATE_EVENT, token);
        }
    }

    /**
     * Prefix check: the default notify URI followed by a path or query passes, while an empty
     * string or any other scheme or host fails.
     */
    private boolean verifyUri(String uri) {
        return !TextUtils.isEmpty(uri) && uri.startsWith(RetailbPushEnvironment.DEFAULT_NOTIFY_URI);
    }
}
