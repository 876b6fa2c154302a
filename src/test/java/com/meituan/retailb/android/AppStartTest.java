/*
 * Starts the app through AppRunner, as Android would, and checks the native modules of its React
 * context by name. The printed launch class, launch time, activity, push token and uuid only go to
 * the test output. tearDown closes the activity and the push service after the test.
 */
package com.meituan.retailb.android;

import static org.junit.Assert.assertEquals;

import com.dianping.base.push.pushservice.Push;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.meituan.retailb.android.util.UuidUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's start: MainApplication, then MainActivity, with the stand-in servers up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        AppRunner.stop();
    }

    @Test
    public void startsTheAppWithItsFiveModules() throws Exception {
        ReactContext context = AppRunner.start(null);
        List<String> names = new ArrayList<>();
        for (NativeModule module : context.getNativeModules()) {
            names.add(module.getName());
        }
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + " at " + MainApplication.getAppLaunchTime() + ", then "
                + AppRunner.activity.get().getClass().getSimpleName());
        System.out.println("React context modules: " + names);
        System.out.println("push token: " + Push.getToken(context));
        System.out.println("uuid: " + UuidUtils.getInstance().getUuid());
        // The list is compared in order, so any module that is added, dropped or reordered fails
        // the test.
        assertEquals(Arrays.asList("CommonDataStorageModule", "DeviceInfoModule", "ImageChooserModule",
                "PushModule", "SmsModule"), names);
    }
}
