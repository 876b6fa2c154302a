/*
 * Defines push channel codes and message state codes, and builds a single log entry as a JSON
 * string. The entry holds a state, a timestamp from TimeUtils and the caller's params. Such
 * strings suit StatisticsHelper.report, which parses each log as a JSON object.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计日志协议模块.
 */
public class StatisticsProtocol {

	private static final String TAG = StatisticsProtocol.class.getSimpleName();

	/**
	 * The channel codes are distinct powers of two: 1, 2 and 4.
	 */
	public final static int PUSH_CHANNEL_DP = 1;
	public final static int PUSH_CHANNEL_MI = 2;
	public final static int PUSH_CHANNEL_HW = 4;

	// 101：收到消息并且展示在通知栏
	// 102：收到的消息的id已经重复
	// 103：收到的消息已经过期
	// 104：收到的消息解析的时候发生异常
	public final static int STATE_MSG_SHOWED = 101;
	public final static int STATE_MSG_DUPLICATED = 102;
	public final static int STATE_MSG_EXPIRED = 103;
	public final static int STATE_MSG_ILLEGAL = 104;
	// 未知的错误
	public final static int STATE_MSG_UNKNOWNERROR = 100;

	//用户点击通知栏中的推送消息
	public final static int STATE_MSG_CLICKED = 201;

	/**
	 * 撰写日志.
	 */
	public static synchronized String buildStatsLog(Context context,
			int state, JSONObject paramsObj) {

		// On a JSONException the empty string is returned, and StatisticsHelper.report ignores it.
		String s = "";

		try {

			JSONObject logObject = new JSONObject();
			logObject.put("state", state);
			logObject.put("time", TimeUtils.currentTimeMillis(context));
			logObject.put("params", paramsObj);

			s = logObject.toString();

		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}

		return s;
	}

}
