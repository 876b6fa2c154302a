/*
 * Handles the broadcast that wraps a notification tap. The broadcast carries the intent to open in
 * "realIntent" and the message JSON in "jsonMsg". A STATE_MSG_CLICKED statistics log is reported
 * before the real intent is started. When realIntent is absent, nothing is reported or started.
 */
package com.dianping.base.push.pushservice;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public class NotificationClickReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent realIntent = intent.getParcelableExtra("realIntent");
        if (realIntent != null) {
            sendStatisticsLog(context, StatisticsProtocol.STATE_MSG_CLICKED,
                    intent.getStringExtra("jsonMsg"));
            context.startActivity(realIntent);
        }
    }

    /**
     * A null or malformed jsonMsg makes the JSONObject constructor throw, so params stay empty and
     * the report is still sent. When pushchannel is absent, the type defaults to the DP channel.
     */
    private void sendStatisticsLog(Context context, int status, String jsonMsg) {
        JSONObject params = new JSONObject();
        try {
            JSONObject msgObj = new JSONObject(jsonMsg);
            params.put("groupid", msgObj.optString("groupid", ""));
            params.put("pushmsgid", msgObj.optString("pushmsgid", ""));
            params.put("type", msgObj.optInt("pushchannel", StatisticsProtocol.PUSH_CHANNEL_DP));

        } catch (Exception e) {
            Log.e(NotificationClickReceiver.class.getSimpleName(),
                    e.toString());
        }

        String statisticsData = StatisticsProtocol.buildStatsLog(context,
                status, params);
        StatisticsHelper.instance(context).report(statisticsData);
    }

}
