/*
 * Follows the push token and messages from the push server through to JS. After MainActivity is
 * set up, the test runs the push service the app started, waits for the token event and checks the
 * native getPushToken answer. It then has the server queue messages and forces a fetch. A
 * pass-through message becomes the app's own notification and a JS achieve event, another kind
 * becomes the SDK's notification whose click is reported, and repeats or expired ones are only
 * reported. js() reads JS events from the React context's recorded calls.
 */
package com.meituan.retailb.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dianping.base.push.pushservice.HWPushMessageReceiver;
import com.dianping.base.push.pushservice.Push;
import com.dianping.base.push.pushservice.PushTestSupport;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.meituan.retailb.android.push.RetailbPushEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** The DP push channel from the app's start on a phone that is neither MIUI nor Huawei, up to JS. */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {
    private ReactContext react;
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() {
        // Closes what the test opened so the push service does not carry over into another test.
        activity.pause().stop().destroy();
        PushTestSupport.stopService();
    }

    @Test
    public void dpChannelBringsTokenAndMessagesToJs() throws Exception {
        StandInServer server = PushTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        react = ((MainApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext();
        // The HWPushMessageReceiver component is disabled here, which leaves the DP channel to
        // deliver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, HWPushMessageReceiver.class)));

        // MainApplication asked for DPPushService; it registers at the push server.
        PushTestSupport.runStartedServices();
        // The first JS event is the token update.
        PushTestSupport.await("token event", () -> !js().isEmpty());
        String token = Push.getToken(app);
        assertEquals("rn_push_token_update_event=" + token, js().get(0));
        String[] answer = new String[1];
        // The callback runs before the call returns, as the next assertion relies on, so the array
        // already holds the answer.
        react.callNativeModule("PushModule", "getPushToken", (Callback) args -> answer[0] = (String) args[0]);
        assertEquals(token, answer[0]);

        // A pass-through message: the app's own notification (with the sound its extra names), then JS.
        String run = Long.toString(System.nanoTime());
        // The nanoTime suffix keeps message ids unique across runs, since a repeated id is dropped
        // and reported as 102.
        String url = RetailbPushEnvironment.DEFAULT_NOTIFY_URI + "/order?push_id=";
        // passthrough 1, with an extra naming the sound file.
        server.sendPush(token, new JSONObject(message("a" + run, 1, url + "a" + run, 0))
                .put("extra", new JSONObject().put("sound", "ordersound2.mp3")).toString());
        PushTestSupport.fetchNow();
        PushTestSupport.await("achieve event", () -> js().size() == 2);
        assertEquals("a" + run, new JSONObject(js().get(1).substring("rn_push_achieve_event=".length()))
                .getString("pushmsgid"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification id is the message id's hashCode, and its sound is the raw resource the
        // extra names, without the file extension.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ordersound2),
                notifications.getNotification(("a" + run).hashCode()).sound);

        // Any other message: the SDK's notification, whose click is counted (201) and opens the url.
        server.sendPush(token, message("b" + run, 0, url + "b" + run, 0));
        PushTestSupport.fetchNow();
        PushTestSupport.await("SDK notification", () -> notifications.getNotification(("b" + run).hashCode()) != null);
        Notification shown = notifications.getNotification(("b" + run).hashCode());
        assertEquals("新订单", shown.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent acts as a tap; the activity it starts carries the message url
        // as its data.
        shown.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(url + "b" + run, opened.getDataString());
        // The click reaches the server as state 201.
        PushTestSupport.await("click statistics", () -> PushTestSupport.reportedStates(server).contains(201));

        // Repeats (102) and expired messages (103) show nothing and reach nobody.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // a and b were already received, so both come back as 102; c expired a second ago, so it
        // is reported as 103.
        server.sendPush(token, message("a" + run, 1, url + "a" + run, 0));
        server.sendPush(token, message("b" + run, 0, url + "b" + run, 0));
        server.sendPush(token, message("c" + run, 0, url + "c" + run, System.currentTimeMillis() - 1000));
        PushTestSupport.fetchNow();
        PushTestSupport.await("102 twice and 103", () -> Collections.frequency(PushTestSupport.reportedStates(server), 102) == 2
                && PushTestSupport.reportedStates(server).contains(103));
        // cancelAll above cleared a and b, so any notification now could only come from these
        // three.
        assertEquals(0, notifications.size());
        // Still only the token and achieve events, so nothing new reached JS.
        assertEquals(2, js().size());

        // Opening the app from the notification's url tells JS once, even if the intent comes again.
        activity.newIntent(opened);
        activity.newIntent(opened);
        ShadowLooper.idleMainLooper();
        List<String> msgEvents = new ArrayList<>();
        for (String event : js()) {
            if (event.startsWith("rn_push_msg_event=")) {
                msgEvents.add(event.substring("rn_push_msg_event=".length()));
            }
        }
        assertEquals(1, msgEvents.size());
        assertEquals(url + "b" + run, new JSONObject(msgEvents.get(0)).getString("url"));
    }

    /** The device events JS has received, as name=data. */
    private List<String> js() {
        List<String> events = new ArrayList<>();
        for (ReactContext.JSCall call : react.getJSCalls()) {
            // args[0] is the event name, and args[1] is a map whose data field holds the payload.
            events.add(call.args[0] + "=" + ((WritableMap) call.args[1]).getString("data"));
        }
        return events;
    }

    private static String message(String id, int passthrough, String url, long expired) throws Exception {
        JSONObject msg = new JSONObject().put("pushmsgid", id).put("appname", "com.meituan.retailb.android")
                .put("title", "新订单").put("content", "您有一个新订单").put("url", url)
                .put("passthrough", passthrough);
        // An expired value of 0 leaves the expired field out of the message.
        return (expired != 0 ? msg.put("expired", expired) : msg).toString();
    }
}
