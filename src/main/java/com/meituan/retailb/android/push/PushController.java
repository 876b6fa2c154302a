/*
 * Forwards a push message's URI, taken from an intent's data, to React Native as an event carrying
 * a small JSON object. When the app is already alive, the event goes out at once. At app creation
 * it waits for the host's React context, and only ReactNativeHostImpl hosts take that path. Both
 * paths drop a message whose push id matches the previous one.
 */
package com.meituan.retailb.android.push;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.meituan.retailb.android.ReactNativeHostImpl;
import com.meituan.retailb.android.manager.EventDispatcher;
import com.meituan.retailb.android.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 灵通 pass through APP 消息发送给 RN
 */

public class PushController {
    /**
     * Push id of the last forwarded message, read from the URI query; consecutive ids A, A, B, A
     * forward A, B and A.
     */
    private String mPriorPushId;

    private static class PushControllerInsHolder {
        private static PushController mIns = new PushController();
    }

    private PushController() {
    }

    public static PushController getIns() {
        return PushControllerInsHolder.mIns;
    }

    public void sendPushMsgForAppAlive(Intent intent) {
        if (null == intent) return;
        sendPushMsg(intent);
    }

    public void sendPushMsgForAppCreate(ReactNativeHost reactNativeHost, final Intent intent) {
        if (null == reactNativeHost || null == intent) return;
        if (reactNativeHost instanceof ReactNativeHostImpl) {
            ReactNativeHostImpl impl = (ReactNativeHostImpl) reactNativeHost;
            impl.getReactContext(new ReactNativeHostImpl.ReactContextCallBack() {
                @Override
                public void call(ReactContext context) {
                    sendPushMsg(intent);
                }
            });
        }
    }

    /**
     * While no prior id is stored this returns true, so a message with no id keeps passing; a null
     * URI is always rejected.
     */
    private boolean checkPushIdValid(Uri uri) {
        if (uri != null) {
            String pushId = uri.getQueryParameter(Constants.Push.PUSH_ID);
            if (TextUtils.isEmpty(mPriorPushId) || !TextUtils.equals(pushId, mPriorPushId)) {
                mPriorPushId = pushId;
                return true;
            }
        }
        return false;
    }

    private String createData(Uri uri) {
        JSONObject jObj = null;
        if (uri != null) {
            try {
                jObj = new JSONObject();
                jObj.put("url", uri.toString());
            } catch (JSONException e) {

            }
        }
        // Returns an object whose only key, url, holds the full URI string, or an empty string for
        // a null URI, which sendPushMsg never passes because the id check rejects it first.
        return jObj == null ? "" : jObj.toString();
    }

    private void sendPushMsg(Intent intent) {
        Uri uri = intent.getData();
        if (checkPushIdValid(uri)) {
            EventDispatcher.getInstance().sendRnEvent(Constants.Push.RN_PUSH_MSG_EVENT, createData(uri));
        }
    }
}
