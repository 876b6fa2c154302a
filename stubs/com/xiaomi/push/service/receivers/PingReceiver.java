// Stand-in for Xiaomi push's PingReceiver component (declared in the manifest, enabled on MIUI).
// It receives nothing here.
package com.xiaomi.push.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
