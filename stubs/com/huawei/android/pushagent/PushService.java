// Stand-in for the Huawei push agent's service component. PushManager.requestToken starts it;
// it does no work of its own here.
package com.huawei.android.pushagent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
