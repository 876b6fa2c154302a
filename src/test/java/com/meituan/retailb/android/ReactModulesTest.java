/*
 * Starts the app through AppRunner with a view intent that carries a push id, then calls its
 * native modules by name on the React context, as the JS side would. Answers are collected by one
 * shared callback, and events sent to JS are read back from the context's recorded JS calls. setUp
 * adds a shadow accelerometer before the app starts, and tearDown stops the app after each test.
 * The tests cover the memory and local stores, device info, the push token, the SMS intents, and
 * the push and shake events.
 */
package com.meituan.retailb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.dianping.base.push.pushservice.ProcessSafePreferences;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.meituan.retailb.android.module.CommonDataStorageModule;
import com.meituan.retailb.android.util.DeviceIdUtils;
import com.meituan.retailb.android.util.UuidUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each native module reached through the React context as JS reaches it, and the events JS receives. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow sensor that setUp registers and that the shake test names as the source of its
     * events.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final List<Object> answers = new ArrayList<>();
    /**
     * Records only the first argument of each answer; call reads it back from answers.
     */
    private final Callback callback = args -> answers.add(args[0]);
    /**
     * nanoTime makes the launch id differ on each run, so the expected first push event can only
     * come from this launch intent.
     */
    private final String launchPushId = "launch" + System.nanoTime();
    private ReactContext context;

    @Before
    public void setUp() throws Exception {
        // Registered before AppRunner.start, so the sensor already exists when the app starts.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        context = AppRunner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("retailb://shop.example/rn?push_id=" + launchPushId)));
    }

    @After
    public void tearDown() {
        AppRunner.stop();
    }

    /**
     * Copies the arguments into an array one longer and puts the callback last, where bridge
     * methods take it. answers is cleared first, so index 0 is this call's answer. If the method
     * never calls back synchronously, get(0) throws IndexOutOfBoundsException.
     */
    private Object call(String module, String method, Object... args) {
        answers.clear();
        Object[] withCallback = Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = callback;
        context.callNativeModule(module, method, withCallback);
        return answers.get(0);
    }

    /**
     * Each recorded call has the event name at args[0] and a map at args[1]; the entry is the
     * name, a space and the map's "data" string, e.g. "rn_shake_event " when data is empty.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ReactContext.JSCall call : context.getJSCalls()) {
            events.add(call.args[0] + " " + ((WritableMap) call.args[1]).getString("data"));
        }
        return events;
    }

    private Object get(String store, String key) {
        return call("CommonDataStorageModule", "get" + store + "DataByKey", key);
    }

    @Test
    public void storesKeepClearAndReadMissingAsEmpty() {
        // Both stores run the same put, clear and read sequence; the store name is the assert
        // message, so a failure shows which store broke.
        for (String store : new String[]{"Memory", "Local"}) {
            context.callNativeModule("CommonDataStorageModule", "put" + store + "DataByKey", "shop", "42");
            context.callNativeModule("CommonDataStorageModule", "put" + store + "DataByKey", "city", "1");
            context.callNativeModule("CommonDataStorageModule", "clear" + store + "DataByKey", "shop");
            // A cleared or never-set key answers "" rather than null.
            assertEquals(store, "", get(store, "shop"));
            assertEquals(store, "1", get(store, "city"));
            context.callNativeModule("CommonDataStorageModule", "clearAll" + store + "Data");
            assertEquals(store, "", get(store, "city"));
        }
        // the memory store ignores an empty key or value; the local one outlives its module and context
        context.callNativeModule("CommonDataStorageModule", "putMemoryDataByKey", "shop", "42");
        context.callNativeModule("CommonDataStorageModule", "putMemoryDataByKey", "", "x");
        context.callNativeModule("CommonDataStorageModule", "putMemoryDataByKey", "shop", "");
        assertEquals("42", get("Memory", "shop"));
        assertEquals("", get("Memory", ""));
        context.callNativeModule("CommonDataStorageModule", "putLocalDataByKey", "shop", "42");
        // A new module on a fresh ReactApplicationContext answers through the shared callback
        // without clearing answers, so its answer is the last entry.
        new CommonDataStorageModule(new ReactApplicationContext(app)).getLocalDataByKey("shop", callback);
        assertEquals("42", answers.get(answers.size() - 1));
    }

    @Test
    public void deviceInfoFillsEveryKeyFromDevicePackageAndUuid() {
        // The operator is set before the call, and the mccmnc value must echo it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46000");
        WritableMap info = (WritableMap) call("DeviceInfoModule", "getDeviceInfo");
        // These six keys depend on the emulated device, so they are only required to be non-empty.
        for (String key : new String[]{"os", "osVersion", "deviceType", "deviceProvider", "deviceId", "sdkVersion"}) {
            assertFalse(key, info.getString(key).isEmpty());
        }
        assertEquals("Android", info.getString("os"));
        assertEquals("1.0.0", info.getString("appVersion"));
        assertEquals("46000", info.getString("mccmnc"));
        assertEquals(DeviceIdUtils.getDeviceId(app), info.getString("deviceId"));
        assertEquals(UuidUtils.getInstance().getUuid(), info.getString("uuid"));
        // The launch time must be set during start-up; appStartTime is its decimal string.
        assertTrue(MainApplication.getAppLaunchTime() > 0);
        assertEquals(String.valueOf(MainApplication.getAppLaunchTime()), info.getString("appStartTime"));
    }

    @Test
    public void pushModuleAnswersTheTokenThePushServiceStored() {
        // The token is read from the default process-safe preferences under "pushToken". It must
        // be non-empty so that two blank values cannot pass the equality check.
        String token = ProcessSafePreferences.getDefault(app).getString("pushToken", "");
        assertFalse(token.isEmpty());
        assertEquals(token, call("PushModule", "getPushToken"));
    }

    @Test
    public void smsOpensMessagingWithNumberBodyAndImageAndNothingWithoutActivity() {
        // With an image path, the SMS intent must carry the number as an smsto URI, the body as
        // sms_body, a file URI of the path as EXTRA_STREAM, and the type image/png.
        context.callNativeModule("SmsModule", "sendMediaMessage", "10086", "hello", "/sdcard/shop.png");
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        assertEquals(Uri.parse("file:///sdcard/shop.png"), sms.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", sms.getType());
        context.callNativeModule("SmsModule", "sendMessage", "10086", "hi");
        // A plain sendMessage still starts an activity, but one with no type.
        assertNull(shadowOf(app).getNextStartedActivity().getType());
        // Once the activity is destroyed, sending starts nothing.
        AppRunner.activity.pause().stop().destroy();
        context.callNativeModule("SmsModule", "sendMessage", "10086", "hi");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushIntentsOfMainActivityAndShakesReachJs() {
        // Delivers a second push id to the running activity; it must reach JS after the launch
        // one.
        AppRunner.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("retailb://shop.example/rn?push_id=alive")));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Timestamps are in nanoseconds, so the four samples are 100 ms apart; the expected list
        // holds a single shake event for all of them.
        float[][] samples = {{30, 0, 0}, {0, 0, 9.8f}, {0, -30, 0}, {25, 0, 5}};
        for (int i = 0; i < samples.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(samples[i]).setTimestamp(i * 100_000_000L).build());
        }
        List<String> events = events();
        // Token-update events are dropped, so the comparison covers only the push and shake events
        // and their order.
        events.removeIf(event -> event.startsWith("rn_push_token_update_event"));
        // Slashes in the url appear escaped as \/ in the JSON data. The launch push comes first,
        // then the newIntent push, then the shake with empty data.
        assertEquals(List.of("rn_push_msg_event {\"url\":\"retailb:\\/\\/shop.example\\/rn?push_id=" + launchPushId + "\"}",
                "rn_push_msg_event {\"url\":\"retailb:\\/\\/shop.example\\/rn?push_id=alive\"}",
                "rn_shake_event "), events);
    }
}
