/*
 * Checks uuid start-up against a server started in the test. The first start sends exactly one
 * register request, and the uuid it stores is the one DeviceInfoModule reports. A later start in a
 * fresh process has the same uuid at once and sends no second register request. SignedApplication
 * gives the package a signature and clears UuidUtils' fields before MainApplication.onCreate;
 * newProcess clears them by reflection to model a new process.
 */
package com.meituan.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.meituan.retailb.android.MainApplication;
import com.meituan.retailb.android.util.UuidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = UuidStartTest.SignedApplication.class)
public class UuidStartTest {

    /**
     * Path whose requests are counted on the server.
     */
    private static final String REGISTER = "/uuid/v2/register";

    /**
     * The app as a signed install starts it: its package carries a signature, and its process
     * begins with an empty uuid holder (statics outlive a Robolectric test, a process does not).
     */
    public static class SignedApplication extends MainApplication {
        @Override
        public void onCreate() {
            // The signature is put on the package info before super.onCreate, so start-up already
            // sees a signed package.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                    new Signature[]{new Signature("30820122300d06092a864886f70d0101")};
            newProcess();
            super.onCreate();
        }
    }

    @Test
    public void firstStartRegistersUuidAndSecondStartReadsItFromProvider() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        server.clearReceived();
        // The uuid appears asynchronously. Each round idles the main looper so posted work runs,
        // and the test fails after 10 seconds without a uuid.
        long end = System.currentTimeMillis() + 10000;
        while (TextUtils.isEmpty(UuidUtils.getInstance().getUuid())) {
            assertTrue("no uuid", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String uuid = UuidUtils.getInstance().getUuid();
        List<String> registers = server.received(REGISTER);
        assertEquals(1, registers.size());
        // One register request, and its text carries ctype=android.
        assertTrue(registers.get(0).contains("ctype=android"));

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // Builds the React context; the idle that follows lets it finish before
        // getCurrentReactContext is read.
        manager.createReactContextInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // A one-slot array, because the anonymous callback can only write through an effectively
        // final variable.
        final WritableMap[] info = new WritableMap[1];
        manager.getCurrentReactContext().callNativeModule("DeviceInfoModule", "getDeviceInfo",
                new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        info[0] = (WritableMap) args[0];
                    }
                });
        assertEquals(uuid, info[0].getString("uuid"));

        newProcess();
        app.onCreate();
        // After the reset and onCreate, the uuid is already equal before any idle, so this start
        // reads it back without waiting.
        assertEquals(uuid, UuidUtils.getInstance().getUuid());
        shadowOf(Looper.getMainLooper()).idle();
        // Still one register request after idling, so the second start sent none.
        assertEquals(1, server.received(REGISTER).size());
    }

    /**
     * mUUID is set to null and mRegistering to false on the singleton. Any reflection failure
     * becomes an IllegalStateException.
     */
    private static void newProcess() {
        try {
            for (String name : new String[]{"mUUID", "mRegistering"}) {
                Field field = UuidUtils.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(UuidUtils.getInstance(), name.equals("mUUID") ? null : false);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
