/*
 * Holds the push SDK's global static configuration and entry points. init records the appid (the
 * package name), password and environment, sets Log.LEVEL from the debug flag and enables
 * PhoneStatusReceiver; the four-argument init also creates the monitor. enableMiPush and
 * enableHWPush only store credentials, so they must be called before startPushService, which reads
 * them. In the main process, startPushService enables at most one vendor channel, or disables all
 * vendor components, and in every process it then starts DPPushService. setBetaEnv and isBetaEnv
 * delegate to the environment stored by init.
 */
package com.dianping.base.push.pushservice;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dianping.base.push.pushservice.dp.DPPushService;
import com.dianping.monitor.MonitorService;
import com.huawei.android.pushagent.PushBootReceiver;
import com.huawei.android.pushagent.PushEventReceiver;
import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.api.PushManager;
import com.xiaomi.mipush.sdk.MessageHandleService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushMessageHandler;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;
import com.xiaomi.push.service.receivers.PingReceiver;

import java.util.List;

public class Push {

    public static final String ACTION_RECEIVE_STATUS = "com.dianping.dpmtpush.RECEIVE_STATUS";
    public static final String ACTION_RECEIVE_TOKEN = "com.dianping.dpmtpush.RECEIVE_TOKEN";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.dianping.dpmtpush.CLICK_NOTIFICATION";
    public static final String ACTION_REPORT_LOCATION = "com.dianping.dpmtpush.REPORT_LOCATION";
    public static final String ACTION_RECEIVE_PASS_THROUGH_MESSAGE = "com.dianping.dpmtpush.RECEIVE_PASS_THROUGH_MESSAGE";
    public static final String SDK_VERSION = "41";

    public static final int STATUS_CONNECTIING = 0x01; // 连接中
    public static final int STATUS_CONNECTED = 0x02; // 已连接
    public static final int STATUS_DISCONNECTED = 0x03; // 断开连接
    public static final int STATUS_RECONNECT_AFTER = 0x04; // 将会在多少秒后重新连接

    /**
     * Stays null unless the four-argument init runs, so callers check it before use.
     */
    public static MonitorService monitor;

    public static String appid;
    public static String appPassword;
    private static String miPushAppId = "";
    private static String miPushAppKey = "";
    /**
     * An empty string means that vendor channel is not configured, and startPushService then skips
     * that channel.
     */
    private static String hwPushAppId = "";

    public static PushEnvironment environment;

    // 是否需要推送连接状态
    public static boolean needConnStatus = false;

    /**
     * Only enables PhoneStatusReceiver. appid, environment and the log level are left unchanged.
     */
    public static void init(Context context, int pushClientType,
            String payloadName) {
        enablePhoneStatusReceiver(context);
    }

    public static void init(Context context, PushEnvironment environment,
            String password) {
        appid = context.getApplicationContext().getPackageName();
        appPassword = password;
        Push.environment = environment;
        // environment must be non-null here. Debug builds log at every level, and other builds log
        // nothing.
        if (Push.environment.isDebug()) {
            Log.LEVEL = Log.VERBOSE;
        } else {
            Log.LEVEL = Integer.MAX_VALUE;
        }
        enablePhoneStatusReceiver(context);
    }

    public static void init(Context context, PushEnvironment environment,
            String password, String cat) {
        Push.init(context, environment, password);
        // The monitor is created after the base init, so its token lookups use the same context
        // and preferences.
        monitor = new PushMonitorService(context, cat);
    }

    public static void enableMiPush(String appId, String appKey) {
        miPushAppId = appId;
        miPushAppKey = appKey;
    }

    public static void enableHWPush(String appId) {
        hwPushAppId = appId;
    }

    public static void startPushService(Context context) {
        // Only the main process changes component state. Other processes go straight to starting
        // DPPushService.
        if (isMainProcess(context)) {
            // MiPush is checked first and needs both credentials plus an MIUI ROM. The Huawei
            // branch needs only the app id plus a Huawei ROM.
            if (!TextUtils.isEmpty(miPushAppId)
                    && !TextUtils.isEmpty(miPushAppKey) && ROMUtils.isMIUI()) {
                PushUtils.enableService(context, XMPushService.class);
                PushUtils
                        .enableService(context, PushMessageHandler.class);
                PushUtils.enableService(context, MessageHandleService.class);
                PushUtils.enableReceiver(context,
                        NetworkStatusReceiver.class);
                PushUtils.enableReceiver(context, PingReceiver.class);
                // The SDK's services and receivers are enabled before registering, because
                // disabled components cannot be started by the system.
                MiPushClient.registerPush(context, miPushAppId, miPushAppKey);
            } else if (!TextUtils.isEmpty(hwPushAppId) && ROMUtils.isHuawei()) {
                PushUtils.enableService(context,
                        PushService.class);
                PushUtils.enableReceiver(context,
                        HWPushMessageReceiver.class);
                PushUtils.enableReceiver(context,
                        PushEventReceiver.class);
                PushUtils.enableReceiver(context,
                        PushBootReceiver.class);
                PushManager.requestToken(context);
                // Location-based messages are turned off for the Huawei channel.
                PushManager.enableFeature(context,
                        PushManager.PushFeature.LOCATION_BASED_MESSAGE, false);
            } else {
                // Component enabled state persists across launches, so this branch switches off
                // both vendors' components that an earlier run may have enabled.
                PushUtils
                        .disableService(context, XMPushService.class);
                PushUtils.disableService(context,
                        PushMessageHandler.class);
                PushUtils.disableService(context,
                        MessageHandleService.class);
                PushUtils.disableReceiver(context,
                        NetworkStatusReceiver.class);
                PushUtils.disableReceiver(context, PingReceiver.class);
                PushUtils.disableService(context,
                        PushService.class);
                PushUtils.disableReceiver(context,
                        HWPushMessageReceiver.class);
                PushUtils.disableReceiver(context,
                        PushEventReceiver.class);
                PushUtils.disableReceiver(context,
                        PushBootReceiver.class);
            }
        }
        // This runs on every path and in every process, using the package name as the start
        // action.
        Push.startPushService(context, context.getApplicationContext()
                .getPackageName());
    }

    /**
     * True only when an entry has this process's pid and a process name equal to the package name.
     * A null process list gives false.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));

        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        if (processInfos != null) {
            String mainProcessName = context.getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startPushService(Context context, String action) {
        DPPushService.start(context, action);
    }

    public static void stopPushService(Context context) {
        DPPushService.stop(context);
    }

    private static void enablePhoneStatusReceiver(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // DONT_KILL_APP keeps the app's process running while the receiver's enabled state
        // changes.
        packageManager.setComponentEnabledSetting(new ComponentName(context,
                PhoneStatusReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static String getToken(Context context) {
        // Returns "" when no token is stored. HWPushMessageReceiver and PushMonitorService rely on
        // this.
        return ProcessSafePreferences.getDefault(context).getString("pushToken", "");
    }

    public static void setBetaEnv(Context context, boolean beta) {
        // Requires environment to have been set by init; the same applies to isBetaEnv.
        environment.setBetaEnv(context, beta);
    }

    public static boolean isBetaEnv(Context context) {
        return environment.isBeta(context);
    }

    public static void needConnStatus(boolean need) {
        needConnStatus = need;
    }
}
