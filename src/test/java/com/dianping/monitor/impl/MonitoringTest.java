/*
 * Exercises three monitoring paths against the StandInServer under Robolectric. The push monitor's
 * pv4 records are posted to /monitor/pv on flush or once a batch fills. The log report switcher
 * answers before and after it has fetched an app's config. The metric service posts its values and
 * tags as a URL-encoded JSON data field. Every check polls the server's received bodies through
 * await, since the sends run off the test thread.
 */
package com.dianping.monitor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dianping.base.push.pushservice.HWPushMessageReceiver;
import com.dianping.base.push.pushservice.ProcessSafePreferences;
import com.dianping.base.push.pushservice.Push;
import com.dianping.logreportswitcher.LogReportSwitcher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private StandInServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StandInServer.start();
        // Clearing first keeps bodies from earlier tests out of the exact list and body checks
        // below.
        server.clearReceived();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pushMonitorSendsPv4PointsOnFlushAndInBatches() throws Exception {
        // the app's start built Push.monitor through Push.init(context, environment, password, cat)
        ProcessSafePreferences.getDefault(context).setString("pushToken", "monitor-token");
        // Each argument becomes one tab-separated field of the record, in order, and the null
        // becomes an empty field, as the expected body shows.
        Push.monitor.pv4(1000L, "pushbind", 1, 0, 200, 9, 3, 5, "hw", null, 7);
        Push.monitor.flush();
        // The union id in the post is the push token stored just above.
        awaitBody("monitor-token", "1000\tpushbind\t1\t0\t200\t9\t3\t5\thw\t\t7");

        // Without a DP token every Huawei token is reported as a failed bind; a full batch goes
        // out without flush.
        ProcessSafePreferences.getDefault(context).setString("pushToken", "");
        StringBuilder lines = new StringBuilder();
        // Exactly BATCH_SIZE tokens and no flush, so the post awaited below can only come from a
        // full batch.
        for (int i = 0; i < BaseMonitorService.BATCH_SIZE; i++) {
            new HWPushMessageReceiver().onToken(context, "hw-" + i, null);
            // Each failed bind is expected as code -901 with zero counts and empty fields; records
            // are joined by newlines with no trailing one.
            lines.append(i == 0 ? "" : "\n").append("0\tpushbind\t0\t0\t-901\t0\t0\t0\t\t\t0");
        }
        // The empty union id matches the blank token stored above.
        awaitBody("", lines.toString());
    }

    @Test
    public void logReportSwitcherFetchesThenAnswersServedSwitches() throws Exception {
        LogReportSwitcher switcher = LogReportSwitcher.instance();
        // appId 1 is served with crash off; until its config is stored every type is allowed
        assertTrue(switcher.isLogReport(LogReportSwitcher.LOG_TYPE_CRASH, "1"));
        assertFalse(switcher.isLogReport("network", "1"));
        // The fetch runs in the background; once the served config is stored, crash turns false
        // while cat stays true.
        await(() -> !switcher.isLogReport(LogReportSwitcher.LOG_TYPE_CRASH, "1"));
        assertTrue(switcher.isLogReport(LogReportSwitcher.LOG_TYPE_CAT, "1"));
        // Exactly one fetch has reached the server so far, with the query v=1&appId=1.
        assertEquals(List.of("v=1&appId=1"), server.received("/broker-service/api/config"));

        // asked again while the first fetch may still be ending, which lets it pass
        await(() -> {
            // forceUpdateConfig is retried on every poll until a second config request reaches the
            // server.
            switcher.forceUpdateConfig("1");
            return server.received("/broker-service/api/config").size() > 1;
        });
    }

    @Test
    public void metricSendPostsValuesAndTags() throws Exception {
        MetricMonitorService metric = new MetricMonitorService("retailb", context);
        metric.addValues("loadtime", Arrays.asList(1.5f, 2f));
        metric.addTags("page", "home");
        metric.send();

        await(() -> !server.received("/broker-service/api/metric").isEmpty());
        String body = server.received("/broker-service/api/metric").get(0);
        assertTrue(body.startsWith("data="));
        // substring(5) drops the "data=" prefix before the JSON is URL-decoded.
        JSONObject data = new JSONObject(URLDecoder.decode(body.substring(5), "UTF-8"));
        // Values keep their order, and 2f prints as 2 in the JSON array.
        assertEquals("[1.5,2]", data.getJSONObject("kvs").getJSONArray("loadtime").toString());
        JSONObject tags = data.getJSONObject("tags");
        assertEquals("home", tags.getString("page"));
        // appId is not passed to addTags; it comes from the constructor argument, and version is
        // not set by this test.
        assertEquals("retailb", tags.getString("appId"));
        assertEquals("100", tags.getString("version"));
        // ts is in seconds, and the 60 s window allows for the delay between send and check.
        assertTrue(Math.abs(data.getLong("ts") - System.currentTimeMillis() / 1000) < 60);
    }

    /** Waits for the monitor post of these records under this union id, as the app's package. */
    private void awaitBody(String unionid, String records) throws Exception {
        // Rebuilds the exact form body: package and records are URL-encoded while the union id is
        // appended raw, so a match means the whole body is equal.
        String body = "p=" + URLEncoder.encode(context.getPackageName(), "UTF-8") + "&unionid=" + unionid
                + "&c=" + URLEncoder.encode(records, "UTF-8");
        await(() -> server.received("/monitor/pv").contains(body));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 s; the assertion fails the test once the deadline passes
        // with the condition still false.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
