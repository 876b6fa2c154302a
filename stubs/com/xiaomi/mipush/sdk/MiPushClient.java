// Stand-in for Xiaomi push's MiPushClient. registerPush hands the app's id and key to the
// (stand-in) XMPushService, which would register the app at Xiaomi's push server.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.push.service.XMPushService;

public class MiPushClient {

    public static final String ACTION_REGISTER = "com.xiaomi.mipush.REGISTER_APP";

    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(context, XMPushService.class);
        intent.setAction(ACTION_REGISTER);
        intent.putExtra("app_id", appId);
        intent.putExtra("app_key", appKey);
        intent.putExtra("package", context.getPackageName());
        context.startService(intent);
    }
}
