/*
 * On each broadcast it reads the active network and starts DPPushService when connected, passing
 * the broadcast's action along, or stops it otherwise.
 */
package com.dianping.base.push.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接时启动推送服务，网络断开时停止推送服务
 * 
 */
public class PhoneStatusReceiver extends BroadcastReceiver {

    protected String TAG = PhoneStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "PhoneStatusReceiver:onReceive " + context.getApplicationContext());

        boolean isConnect = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that case is
        // treated the same as disconnected.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            isConnect = true;
        } else {
            isConnect = false;
        }

        if (isConnect) {
            // The triggering broadcast's action is forwarded as the start action for
            // DPPushService.
            Push.startPushService(context, intent.getAction());
        } else {
            Push.stopPushService(context);
        }
    }

}
