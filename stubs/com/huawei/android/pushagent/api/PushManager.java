// Stand-in for the Huawei push agent's api.PushManager. requestToken asks the agent's service
// (the stand-in PushService) for a token for this app; the real agent answers later with a
// REGISTRATION broadcast, which here a run or a test sends in its place. enableFeature keeps the
// app's feature switches in the agent's preferences.
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;

public class PushManager {

    public static final String ACTION_REQUEST_TOKEN = "com.huawei.android.push.intent.REQUEST_TOKEN";

    public enum PushFeature {
        LOCATION_BASED_MESSAGE
    }

    public static void requestToken(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_REQUEST_TOKEN);
        intent.putExtra("pkg_name", context.getPackageName());
        context.startService(intent);
    }

    public static void enableFeature(Context context, PushFeature feature, boolean enable) {
        context.getSharedPreferences("hwpushagent", Context.MODE_PRIVATE).edit()
                .putBoolean(feature.name(), enable).apply();
    }
}
