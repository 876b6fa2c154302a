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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private StandInServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StandInServer.start();
        server.clearReceived();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pushMonitorSendsPv4PointsOnFlushAndInBatches() throws Exception {
        // the app's start built Push.monitor through Push.init(context, environment, password, cat)
        ProcessSafePreferences.getDefault(context).setString("pushToken", "monitor-token");
        Push.monitor.pv4(1000L, "pushbind", 1, 0, 200, 9, 3, 5, "hw", null, 7);
        Push.monitor.flush();
        Map<String, String> form = await("/monitor/pv", "unionid", "monitor-token");
        assertEquals(context.getPackageName(), form.get("p"));
        assertEquals("1000\tpushbind\t1\t0\t200\t9\t3\t5\thw\t\t7", form.get("c"));

        // Without a DP token every Huawei token is reported as a failed bind; a full batch goes
        // out without flush.
        ProcessSafePreferences.getDefault(context).setString("pushToken", "");
        for (int i = 0; i < BaseMonitorService.BATCH_SIZE; i++) {
            new HWPushMessageReceiver().onToken(context, "hw-" + i, null);
        }
        String batch = "0\tpushbind\t0\t0\t-901\t0\t0\t0\t\t\t0";
        StringBuilder lines = new StringBuilder(batch);
        for (int i = 1; i < BaseMonitorService.BATCH_SIZE; i++) {
            lines.append('\n').append(batch);
        }
        assertEquals("", await("/monitor/pv", "c", lines.toString()).get("unionid"));
    }

    @Test
    public void logReportSwitcherFetchesThenAnswersServedSwitches() throws Exception {
        LogReportSwitcher switcher = LogReportSwitcher.instance();
        // appId 1 is served with crash off; until its config is stored every type is allowed
        assertTrue(switcher.isLogReport(LogReportSwitcher.LOG_TYPE_CRASH, "1"));
        assertFalse(switcher.isLogReport("network", "1"));
        long end = System.currentTimeMillis() + 10000;
        while (switcher.isLogReport(LogReportSwitcher.LOG_TYPE_CRASH, "1")) {
            assertTrue("config not fetched", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertTrue(switcher.isLogReport(LogReportSwitcher.LOG_TYPE_CAT, "1"));
        List<String> queries = server.received("/broker-service/api/config");
        assertEquals("v=1&appId=1", queries.get(0));

        switcher.forceUpdateConfig("1");
        await("/broker-service/api/config", queries.size() + 1);
    }

    @Test
    public void metricSendPostsValuesAndTags() throws Exception {
        MetricMonitorService metric = new MetricMonitorService("retailb", context);
        metric.addValues("loadtime", Arrays.asList(1.5f, 2f));
        metric.addTags("page", "home");
        metric.send();

        String body = await("/broker-service/api/metric", 1).get(0);
        assertTrue(body.startsWith("data="));
        JSONObject data = new JSONObject(body.substring(5));
        assertEquals("[1.5,2]", data.getJSONObject("kvs").getJSONArray("loadtime").toString());
        JSONObject tags = data.getJSONObject("tags");
        assertEquals("home", tags.getString("page"));
        assertEquals("retailb", tags.getString("appId"));
        assertEquals("100", tags.getString("version"));
        assertTrue(Math.abs(data.getLong("ts") - System.currentTimeMillis() / 1000) < 60);
    }

    private List<String> await(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (server.received(path).size() < count) {
            assertTrue("nothing received on " + path, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        return server.received(path);
    }

    /** The first form body on the path whose field has the value. */
    private Map<String, String> await(String path, String field, String value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (String body : server.received(path)) {
                if (value.equals(form(body).get(field))) {
                    return form(body);
                }
            }
            assertTrue("no " + field + "=" + value + " on " + path, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
