package com.dianping.base.push.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dianping.base.push.pushservice.dp.DPPushService;
import com.meituan.retailb.android.util.Constants;
import com.xiaomi.mipush.sdk.MessageHandleService;
import com.xiaomi.mipush.sdk.PushMessageHandler;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;
import com.xiaomi.push.service.receivers.PingReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** Push.startPushService's choice of channel, and the DP service following the network. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    /**
     * Robolectric's application for the current test, through which every broadcast, service
     * request and component check passes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test, even a failed one, because the DP service controller and the status
     * flag are static.
     */
    @After
    public void tearDown() {
        PushTestSupport.stopService();
        Push.needConnStatus(false);
    }

    @Test
    public void huaweiPhoneTakesTheAgentsTokenAndMessages() throws Exception {
        StandInServer server = PushTestSupport.reset();
        // Setting Build.MANUFACTURER by reflection sends startPushService down the Huawei branch.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        // Clearing older start requests makes the request peeked below the first one this call
        // made.
        shadowOf(app).clearStartedServices();
        Push.startPushService(app);
        for (Class<?> c : new Class<?>[]{HWPushMessageReceiver.class, com.huawei.android.pushagent.PushService.class,
                com.huawei.android.pushagent.PushEventReceiver.class, com.huawei.android.pushagent.PushBootReceiver.class}) {
            // The class name is the assertion message, so a failure names the component left
            // disabled.
            assertEquals(c.getName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(c));
        }
        // peek leaves the request queued, so runStartedServices later skips this agent request and
        // runs the DP service behind it.
        assertEquals(com.huawei.android.pushagent.PushService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        PushTestSupport.runStartedServices();
        // The DP service must register and hold its own token before the agent's token can be
        // bound to it.
        PushTestSupport.await("DP token", () -> !Push.getToken(app).isEmpty());

        // The agent's token is bound to the DP token at the push server.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "hw-1"));
        PushTestSupport.await("bound token", () ->
                "hw-1".equals(ProcessSafePreferences.getDefault(app).getString("hwPushToken", "")));
        JSONObject bind = new JSONObject(server.received("/push/bind").get(0));
        assertEquals(Push.getToken(app), bind.getString("token"));
        assertEquals(4, bind.getInt("type"));

        // A message through the agent shows the SDK's notification; opening one opens its url.
        String msg = new JSONObject().put("pushmsgid", "hw-msg").put("title", "退款").put("content", "x").toString();
        // The pushmsgid's hash is the notification id that the assertion below looks up.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data", msg.getBytes("UTF-8")));
        // Receivers run on the main looper, which Robolectric holds until it is idled.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("hw-msg".hashCode()));
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.CLICK")
                .putExtra("pushMsg", "[{\"url\":\"retailb://shop.example/rn/refund\"}]"));
        ShadowLooper.idleMainLooper();
        assertEquals("retailb://shop.example/rn/refund", shadowOf(app).getNextStartedActivity().getDataString());
        PushTestSupport.await("statistics", () -> PushTestSupport.reportedStates(server).contains(101));
    }

    @Test
    public void miuiEnablesXiaomiPushAndRegisters() {
        PushTestSupport.reset();
        // Overriding the MIUI version property makes startPushService pick Xiaomi push.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        shadowOf(app).clearStartedServices();
        Push.startPushService(app);
        for (Class<?> c : new Class<?>[]{XMPushService.class, PushMessageHandler.class, MessageHandleService.class,
                NetworkStatusReceiver.class, PingReceiver.class}) {
            assertEquals(c.getName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(c));
        }
        // getNext removes the request; it must be the XMPushService register call carrying the app
        // id and key from Constants.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(XMPushService.class.getName(), register.getComponent().getClassName());
        assertEquals(Constants.Push.MIPUSH_APPID, register.getStringExtra("app_id"));
        assertEquals(Constants.Push.MIPUSH_APPKEY, register.getStringExtra("app_key"));
    }

    @Test
    public void dpServiceFollowsTheNetworkAndReconnectsAfterAFailure() throws Exception {
        StandInServer server = PushTestSupport.reset();
        // Turns on the status broadcasts that the receiver below records.
        Push.needConnStatus(true);
        // A thread-safe list, because await reads it while statuses may still be arriving.
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter(Push.ACTION_RECEIVE_STATUS));
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A connected Wi-Fi network, so both receivers below start the service rather than stop
        // it.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).clearStartedServices();

        // A start command keeps the pushTag; the push server is down, so the service waits to reconnect.
        server.setFailing("/push/register", true);
        // While register fails, the exact status order must be connecting, disconnected,
        // reconnect-after. finally restores the endpoint so the rest of the test can connect even
        // if an assertion fails.
        try {
            new PushStartReceiver().onReceive(app, new Intent().putExtra("pushTag", "shop-42"));
            PushTestSupport.runStartedServices();
            PushTestSupport.await("reconnect", () -> statuses.contains(Push.STATUS_RECONNECT_AFTER));
            assertEquals(Arrays.asList(Push.STATUS_CONNECTIING, Push.STATUS_DISCONNECTED,
                    Push.STATUS_RECONNECT_AFTER), statuses);
        } finally {
            server.setFailing("/push/register", false);
        }

        // A network change starts it again at once.
        new PhoneStatusReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PushTestSupport.runStartedServices();
        PushTestSupport.await("connected", () -> statuses.contains(Push.STATUS_CONNECTED));
        List<String> registers = server.received("/push/register");
        // The latest register request must carry the pushTag from the first start command, so the
        // tag survives the restart.
        assertEquals("shop-42", new JSONObject(registers.get(registers.size() - 1)).getString("pushtag"));

        // Without a network both receivers stop it, and its connection ends.
        network.setActiveNetworkInfo(null);
        // With no active network, each receiver asks to stop DPPushService, which gives the two
        // stop requests checked below.
        new PushStartReceiver().onReceive(app, new Intent().putExtra("pushTag", "shop-42"));
        new PhoneStatusReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 2; i++) {
            assertEquals(DPPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
        // Only destroying the service ends its connection, after which the last status broadcast
        // must be disconnected.
        PushTestSupport.stopService();
        PushTestSupport.await("disconnected", () -> statuses.get(statuses.size() - 1) == Push.STATUS_DISCONNECTED);
    }

    /**
     * Returns the component's enabled setting as the package manager records it after
     * startPushService has switched components on.
     */
    private int enabledState(Class<?> c) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, c));
    }
}
