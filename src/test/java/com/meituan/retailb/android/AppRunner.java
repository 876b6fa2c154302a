package com.meituan.retailb.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.dianping.base.push.pushservice.Push;
import com.dianping.base.push.pushservice.PushTestSupport;
import com.facebook.react.bridge.ReactContext;
import com.meituan.retailb.android.util.UuidUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does, with the stand-in servers up: MainApplication (made by Robolectric from the
 * manifest; its package signed, as an installed app's is), then MainActivity, running the push service it starts,
 * until the React context, the uuid and the push token are there.
 */
final class AppRunner {
    static ActivityController<MainActivity> activity;

    static ReactContext start(Intent launchIntent) throws Exception {
        PushTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        PushTestSupport.await("uuid and push token", () -> {
            PushTestSupport.runStartedServices();
            ShadowLooper.idleMainLooper();
            return !TextUtils.isEmpty(UuidUtils.getInstance().getUuid()) && !TextUtils.isEmpty(Push.getToken(app));
        });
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
        PushTestSupport.stopService();
    }
}
