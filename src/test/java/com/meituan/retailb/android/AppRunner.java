package com.meituan.retailb.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.TextUtils;

import com.dianping.base.push.pushservice.Push;
import com.facebook.react.bridge.ReactContext;
import com.meituan.retailb.android.util.UuidUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the app as Android does, with the stand-in servers up: MainApplication (made by Robolectric from the
 * manifest; its package signed, as an installed app's is), then MainActivity, running the services it starts,
 * until the React context, the uuid and the push token are there.
 */
final class AppRunner {
    static ActivityController<MainActivity> activity;
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    static ReactContext start(Intent launchIntent) throws Exception {
        standin.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, services.size());
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!TextUtils.isEmpty(UuidUtils.getInstance().getUuid()) && !TextUtils.isEmpty(Push.getToken(app))) {
                break;
            }
        }
        assertTrue("no uuid", !TextUtils.isEmpty(UuidUtils.getInstance().getUuid()));
        assertTrue("no push token", !TextUtils.isEmpty(Push.getToken(app)));
        return reactContext();
    }

    static ReactContext reactContext() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** Closes what start opened, as Android does when the app goes away. */
    static void stop() {
        if (activity != null && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }
}
