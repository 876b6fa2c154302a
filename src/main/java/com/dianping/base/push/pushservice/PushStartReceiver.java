/*
 * Stores the pushTag extra from the received broadcast in the default preferences. It then starts
 * the push service with that tag if the active network is connected, and stops the service
 * otherwise.
 */
package com.dianping.base.push.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 收到命令后保存pushTag，并按网络状态启动或停止Push服务
 */
public class PushStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String pushTag = intent.getStringExtra("pushTag");
		Preferences.getDefault(context).setString("pushTag", pushTag);
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as disconnected, so the service is stopped.
		if (info != null) {
			if (info.isConnected()) {
				isConnected = true;
			}
		}
		if (isConnected) {
			Push.startPushService(context, pushTag);
		} else {
			Push.stopPushService(context);
		}
	}
}
