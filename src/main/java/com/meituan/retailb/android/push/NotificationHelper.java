/*
 * Builds and posts the app's status-bar notifications for push messages through one shared
 * instance. sendNotification assembles the notification and lets setNotifyType choose sound,
 * vibration or lights, but only when this package is not in the front task. It then attaches a
 * view intent for the message URI and posts under an ID taken from the channel or the message id.
 * The launcher bitmap and the table of bundled custom sounds live on the instance and are reused
 * across calls.
 */
package com.meituan.retailb.android.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.meituan.retailb.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationHelper {

    /**
     * Decoded from the launcher icon on first use and kept for all later notifications, using the
     * resources of whichever context came first.
     */
    private Bitmap mLargeIcon;

    /**
     * Maps a sound file name, as sent in a push message's extras, to the raw resource bundled for
     * it; names outside this table have no entry.
     */
    private Map<String, Integer> mSoundMap = new HashMap<>();

    /**
     * Holder idiom: the instance is created once, when getIns first touches this class, and JVM
     * class initialization handles concurrent first calls.
     */
    private static class InstanceHolder {
        private static NotificationHelper mIns = new NotificationHelper();
    }

    private NotificationHelper() {
        /* 支持的定制声音资源 */
        mSoundMap.put("ordersound2.mp3", R.raw.ordersound2);
        mSoundMap.put("refundsound2.mp3", R.raw.refundsound2);
        mSoundMap.put("remindersound2.mp3", R.raw.remindersound2);
    }

    public static NotificationHelper getIns() {
        return InstanceHolder.mIns;
    }

    public void sendNotification(Context context, int channel, String pushMsgId, String ticker,
                                 String title, String contentTxt, String soundType,
                                 String soundUri, Uri uri) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
               .setLargeIcon(getLargeIcon(context))
               .setAutoCancel(true)
               .setTicker(ticker)
               .setContentTitle(title)
               .setContentText(contentTxt);
        // Runs before build so that the sound or defaults it writes into the builder end up in the
        // built notification.
        setNotifyType(context, builder, soundType, soundUri);
        builder.mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent jumpIntent = new Intent();
        jumpIntent.setAction(Intent.ACTION_VIEW);
        jumpIntent.addCategory(Intent.CATEGORY_DEFAULT);
        jumpIntent.setData(uri);
        int requestCode = (int) SystemClock.uptimeMillis();//确保PendingIntent不被重叠复用
        PendingIntent pIntent =
                PendingIntent.getActivity(context, requestCode, jumpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);
        // For example, channel 5 posts into and replaces slot 5, while 0 switches to the message
        // id's hash so that different messages usually get separate slots.
        if (0 == channel) {
            channel = pushMsgId.hashCode();// 没有channel时用pushMsgId生成通知ID
        }
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        //先清除该ID上的旧通知，再发送新通知
        manager.cancel(channel);
        manager.notify(channel, builder.build());
    }

    /**
     * A non-empty custom sound name wins over soundType. Otherwise soundType 0 to 3 picks one of
     * the listed alert sets, and any other number leaves the builder unchanged. With the app in
     * front, neither is applied.
     */
    @SuppressWarnings("deprecation")
    private void setNotifyType(Context context, NotificationCompat.Builder builder,
                               String soundType, String soundUri) {
        //仅在应用不在前台时设置声音及提醒方式
        if (!getAppIsRunning(context)) {
            if (!TextUtils.isEmpty(soundUri)) {
                builder.setSound(getSoundUri(context, soundUri));
            } else {
                int notifyType = Integer.parseInt(soundType);
                switch (notifyType) {
                    case 0:
                        //全部默认提醒方式
                        builder.mNotification.defaults = Notification.DEFAULT_ALL;
                        break;
                    case 1:
                        //Android默认通知声音
                        builder.mNotification.defaults = Notification.DEFAULT_SOUND;
                        break;
                    case 2:
                        //震动
                        builder.mNotification.defaults = Notification.DEFAULT_VIBRATE;
                        break;
                    case 3:
                        //灯效
                        builder.mNotification.defaults = Notification.DEFAULT_LIGHTS;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private Bitmap getLargeIcon(Context context) {
        if (null == mLargeIcon) {
            mLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }
        return mLargeIcon;
    }  

    /**
     * Builds a resource URI from the android.resource scheme, this package's name and the mapped
     * raw id, so the system plays the bundled file.
     */
    private Uri getSoundUri(Context context, String sound) {
        int soundId;
        if(null != mSoundMap) {
            soundId = mSoundMap.get(sound);
        } else {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
    }

    /**
     * Because && binds tighter than ||, the condition is true when either the base activity or the
     * top activity of the front task belongs to this package.
     */
    @SuppressWarnings("deprecation")
    private boolean getAppIsRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the front task: the app's own tasks stay in the list while it is in the background.
        List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(1);
        for (int i = 0; i < infos.size(); i++) {
            ActivityManager.RunningTaskInfo info = infos.get(i);
            if (info.baseActivity != null
                    && TextUtils.equals(info.baseActivity.getPackageName(), context.getPackageName())
                    || info.topActivity != null
                    && TextUtils.equals(info.topActivity.getPackageName(), context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
