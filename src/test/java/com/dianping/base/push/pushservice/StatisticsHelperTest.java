/*
 * Checks that a statistics log whose upload fails is kept in the local database and later goes out
 * together with the next log. The server is made to fail the report path and one log is reported.
 * The test waits until the database holds that log, then lets the path succeed and reports a
 * second. The later request's logarray must carry both logs, oldest first, and the cache must end
 * empty.
 */
package com.dianping.base.push.pushservice;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsHelperTest {

    @Test
    public void failedLogsAreCachedAndSentWithTheNextOne() throws Exception {
        StandInServer server = PushTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        StatisticsDBManager db = new StatisticsDBManager(app);
        // The failing switch is cleared in the finally block, so a timed-out wait cannot leave the
        // path failing for the second report.
        server.setFailing("/sdklog/report", true);
        try {
            StatisticsHelper.instance(app).report(log(app, "first"));
            PushTestSupport.await("cached log", () -> db.getCachedLogs().size() == 1);
        } finally {
            server.setFailing("/sdklog/report", false);
        }

        StatisticsHelper.instance(app).report(log(app, "second"));
        PushTestSupport.await("sent logs", () -> server.received("/sdklog/report").size() == 2
                && db.getCachedLogs().isEmpty());
        // Index 1 is the later of the two bodies the server recorded for this path, the one
        // expected to carry both logs.
        JSONArray sent = new JSONObject(server.received("/sdklog/report").get(1)).getJSONArray("logarray");
        assertEquals(2, sent.length());
        assertEquals("first", sent.getJSONObject(0).getJSONObject("params").getString("pushmsgid"));
        assertEquals("second", sent.getJSONObject(1).getJSONObject("params").getString("pushmsgid"));
    }

    /**
     * Builds a showed-message statistics log whose params carry the given id as pushmsgid, the
     * field the assertions read back.
     */
    private static String log(Application app, String msgId) throws Exception {
        return StatisticsProtocol.buildStatsLog(app, StatisticsProtocol.STATE_MSG_SHOWED,
                new JSONObject().put("pushmsgid", msgId));
    }
}
