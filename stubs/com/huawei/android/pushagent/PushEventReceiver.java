// Stand-in for the Huawei push agent's own event receiver component (declared in the manifest,
// enabled on Huawei phones). It receives nothing here.
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
