// Stand-in for Xiaomi push's PushMessageHandler service component (declared in the manifest, enabled on
// MIUI). It does no work here.
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushMessageHandler extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
