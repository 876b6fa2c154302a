package com.dianping.base.push.pushservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dianping.base.push.pushservice.dp.DPPushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** What the push tests share: a fresh SDK state, the DP service run as Android would, bounded waits. */
public final class PushTestSupport {
    public static ServiceController<DPPushService> service;

    /** The SDK keeps singletons bound to the last test's application; start each test afresh. */
    public static StandInServer reset() {
        for (Class<?> c : new Class<?>[]{StatisticsHelper.class, PushNotificationHelper.class,
                ThirdPartyTokenManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        Push.needConnStatus(false);
        StandInServer server = StandInServer.start();
        server.clearReceived();
        return server;
    }

    /** Runs the DP service for each start request made so far, as Android does with startService. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!DPPushService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(DPPushService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Has the running DP service fetch its messages now: a new start request wakes it, as a network change does. */
    public static void fetchNow() {
        Application app = RuntimeEnvironment.getApplication();
        Push.startPushService(app, app.getPackageName());
        runStartedServices();
    }

    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The states of every statistics log the stand-in report server has received. */
    public static List<Integer> reportedStates(StandInServer server) throws Exception {
        List<Integer> states = new ArrayList<>();
        for (String body : server.received("/sdklog/report")) {
            JSONArray logs = new JSONObject(body).getJSONArray("logarray");
            for (int i = 0; i < logs.length(); i++) {
                states.add(logs.getJSONObject(i).getInt("state"));
            }
        }
        return states;
    }
}
