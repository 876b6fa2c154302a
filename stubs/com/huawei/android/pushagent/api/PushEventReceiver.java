// Stand-in for the Huawei push agent's api.PushEventReceiver: the base class of an app's Huawei
// push receiver. The agent delivers to the app by broadcasts; onReceive turns them into calls:
//   com.huawei.android.push.intent.REGISTRATION, extra "device_token" (String) -> onToken
//   com.huawei.android.push.intent.RECEIVE, extra "msg_data" (byte[])          -> onPushMsg
//   com.huawei.android.push.intent.CLICK (the user opened a notification)      -> onEvent(NOTIFICATION_OPENED)
// The intent's extras are passed on as the Bundle.
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_REGISTRATION.equals(action)) {
            onToken(context, extras.getString("device_token"), extras);
        } else if (ACTION_RECEIVE.equals(action)) {
            byte[] msg = extras.getByteArray("msg_data");
            if (msg != null) {
                onPushMsg(context, msg, extras);
            }
        } else if (ACTION_CLICK.equals(action)) {
            onEvent(context, PushReceiver.Event.NOTIFICATION_OPENED, extras);
        }
    }

    public abstract void onToken(Context context, String token, Bundle extras);

    public abstract boolean onPushMsg(Context context, byte[] msg, Bundle extras);

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }
}
