/*
 * Shows push messages as notifications and remembers recent message ids so that a repeated message
 * can be recognised. A single instance holds the application context. containsMsgId keeps up to
 * MAX_MSG_IDS ids as a JSON array string in Preferences. showPushNotification builds a
 * notification whose tap sends a broadcast to NotificationClickReceiver, carrying the intent that
 * opens the message url.
 */
package com.dianping.base.push.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送消息的通知栏展示与消息 id 去重。
 */
public class PushNotificationHelper {

    private static final String TAG = PushNotificationHelper.class.getSimpleName();

    private static final String KEY_MSG_IDS = "pushMsgIds";
    // 记住最近收到的消息 id 个数
    private static final int MAX_MSG_IDS = 100;

    private static PushNotificationHelper instance;

    private final Context mContext;

    private PushNotificationHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Creates the shared instance lazily, so the context passed on the first call decides which
     * context is kept.
     */
    public static synchronized PushNotificationHelper intance(Context context) {
        if (instance == null) {
            instance = new PushNotificationHelper(context);
        }
        return instance;
    }

    /**
     * 该 id 的消息是否已经收到过；没有收到过时记下它，之后同 id 的消息即为重复。
     */
    public synchronized boolean containsMsgId(String msgId) {
        Preferences prefs = Preferences.getDefault(mContext);
        JSONArray ids;
        try {
            // A missing key yields an empty array, and unreadable stored text also falls back to
            // an empty list, so the check never fails on bad stored data.
            ids = new JSONArray(prefs.getString(KEY_MSG_IDS, "[]"));
        } catch (Exception e) {
            ids = new JSONArray();
        }
        for (int i = 0; i < ids.length(); i++) {
            if (TextUtils.equals(ids.optString(i), msgId)) {
                return true;
            }
        }
        JSONArray kept = new JSONArray();
        // Keeps only the newest MAX_MSG_IDS - 1 ids before appending the new one, so the list
        // never exceeds MAX_MSG_IDS. With 100 stored ids the loop starts at 100 - 99 = 1, the
        // oldest is dropped, and the new id brings the count back to 100. With 5 stored ids it
        // starts at 0 and keeps all of them.
        for (int i = Math.max(0, ids.length() - (MAX_MSG_IDS - 1)); i < ids.length(); i++) {
            kept.put(ids.optString(i));
        }
        kept.put(msgId);
        prefs.setString(KEY_MSG_IDS, kept.toString());
        return false;
    }

    /**
     * 以 PushEnvironment 的标题、图标和默认 url 展示消息；点击时先经过
     * NotificationClickReceiver（统计点击），再打开消息的 url。
     */
    public void showPushNotification(JSONObject jsonMsg) {
        PushEnvironment env = Push.environment;
        String msgId = jsonMsg.optString("pushmsgid", "");
        String title = jsonMsg.optString("title", "");
        if (TextUtils.isEmpty(title)) {
            title = env.getNotificationTitle();
        }
        String content = jsonMsg.optString("content", "");
        String url = jsonMsg.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            url = env.getNotificationUrl();
        }

        Intent realIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent clickIntent = new Intent(mContext, NotificationClickReceiver.class);
        clickIntent.putExtra("realIntent", realIntent);
        clickIntent.putExtra("jsonMsg", jsonMsg.toString());
        // The hash of the message id serves as both the notification id and the PendingIntent
        // request code. A second message with the same id therefore replaces the shown
        // notification, and with FLAG_UPDATE_CURRENT it also replaces the extras of the pending
        // intent.
        int notifyId = msgId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                notifyId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        // From API level 21 the white icon is used as the small icon; older versions get the
        // ordinary small icon.
        builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? env.getNotificationWhiteIcon() : env.getNotificationSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        env.getNotificationIcon()))
                .setColor(ContextCompat.getColor(mContext, env.getNotificationIconBgColor()))
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, builder.build());
        Log.i(TAG, "notification shown, msgId = " + msgId);
    }
}
