/*
 * Runs the performance SDK under Robolectric against the StandInServer: its start, the switch
 * config it fetches, the caches it fills for each statistic and the reports it posts to
 * /api/collect. restart rewrites the served config file with the given perfSwitches and resets the
 * SDK and the Configuration singleton as in a new process. It then starts the SDK and waits until
 * the switch reply is handled; tearDown releases the SDK after each test. Tests read caches by
 * statistics class name, reach private members by reflection and move the main looper's clock to
 * drive frames and posted work.
 */
package com.meituan.android.common.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.cache.ICache;
import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.cpu.CpuStatistics;
import com.meituan.android.common.performance.statistics.cpu.CpuStatisticsManager;
import com.meituan.android.common.performance.statistics.crash.CrashStatistics;
import com.meituan.android.common.performance.statistics.fps.FpsStatistics;
import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;
import com.meituan.android.common.performance.statistics.memory.MemoryStatistics;
import com.meituan.android.common.performance.statistics.memory.MemoryStatisticsManager;
import com.meituan.android.common.performance.thread.MonitorThreadM;
import com.meituan.uuid.UuidStartTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import standin.StandInServer;

/** Without MainApplication unless a test names it: the tests start the SDK as MainApplication does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PerformanceTest {
    /**
     * The token the app itself passes, which the first test expects Configuration to hold after
     * the app's own start.
     */
    private static final String TOKEN = com.meituan.retailb.android.util.Constants.Performance.PERFORMANCE_TOKEN;
    private static final String UUID = "perf-test-uuid";
    private static final String COLLECT = "/api/collect";
    /**
     * A path relative to the working directory; restart edits this file in place and writes the
     * original bytes back.
     */
    private static final Path CONFIG = Paths.get("stubs/standin/config.json");

    @After
    public void tearDown() {
        // Each test leaves the SDK started, so releasing here stops its report scheduler and
        // sampling before the next test.
        PerformanceManager.release();
    }

    @Test
    @Config(application = UuidStartTest.SignedApplication.class) // the app's start, its uuid still to register
    public void appStartSamplesAndReportsTsdWithEnvUntilRelease() throws Exception {
        StandInServer.start();
        newProcess(); // MainApplication starts the SDK once the uuid is registered
        // Waits on the flag set once the switch reply has been handled, idling the main looper
        // meanwhile.
        await("config from the app's start", () -> Configuration.getInstance().getIsGetServerConfig());
        assertEquals(TOKEN, Configuration.getInstance().getToken());
        ShadowChoreographer.setPaused(true); // frames come as the clock moves, every 15 ms
        PerformanceManager.fpsPerformanceStart("perf.page");
        PerformanceManager.loadTimePerformanceStart("perf.page");
        PerformanceManager.loadTimePerformanceFlagGuiLoadTime("perf.page");
        // Thirty steps of 16 ms move the clock 480 ms, during which the paused choreographer
        // delivers frames to the fps and load-time measures.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        PerformanceManager.loadTimePerformanceEnd("perf.page");
        PerformanceManager.fpsPerformanceEnd("perf.page");
        // timed again, for 1 s: 60 frames counted afresh, then it ends and stores by itself
        int fps = cache(FpsStatistics.class).size();
        PerformanceManager.fpsPerformanceStart("perf.page", 1);
        // 66 steps of 16 ms come to 1056 ms, past the 1 s limit, so the timed run must have ended
        // and stored its record with no fpsPerformanceEnd.
        for (int frame = 0; frame < 66; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(fps + 1, cache(FpsStatistics.class).size());
        // A custom metric with one value and one tag; its name is what identifies the report body
        // looked for below.
        PerformanceManager.customizePerformancePost("perf.custom", Collections.singletonMap("count", 3),
                Collections.singletonMap("from", "test"));
        // CPU and memory samples come from the SDK's own sampling, so the test waits for at least
        // one of each before reporting.
        await("cpu and memory samples", () -> cache(CpuStatistics.class).size() > 0 && cache(MemoryStatistics.class).size() > 0);

        // Cleared so that received() shows only the report triggered next.
        StandInServer.get().clearReceived();
        Object cacheManager = CacheManagerFactory.getInstance();
        // StartReportInternal is private; invoking it by reflection sends the report at once
        // instead of on its schedule.
        Method report = cacheManager.getClass().getDeclaredMethod("StartReportInternal"); // the 60 s scheduled report
        report.setAccessible(true);
        report.invoke(cacheManager);
        await("report", () -> received().contains("perf.custom"));
        JSONObject body = null;
        // More than one body may have been received; the last one containing perf.custom is kept.
        for (String received : StandInServer.get().received(COLLECT)) {
            body = received.contains("perf.custom") ? new JSONObject(received) : body;
        }
        // tsd holds the time series; each name must appear quoted, one for each statistic started
        // above plus the custom metric.
        String tsd = body.getJSONArray("tsd").toString();
        for (String name : new String[]{"mobile.cpu", "mobile.memory", "mobile.view.avgfps", "mobile.view.gload", "perf.custom"}) {
            assertTrue(tsd, tsd.contains("\"" + name + "\""));
        }
        assertEquals(TOKEN, body.getJSONObject("env").getString("token"));
        assertEquals("Android", body.getJSONObject("env").getString("os"));

        // The private report pool is read by reflection so that its shutdown can be checked after
        // release.
        Field pool = cacheManager.getClass().getDeclaredField("mSingleThreadScheduledPool");
        pool.setAccessible(true);
        ScheduledExecutorService reports = (ScheduledExecutorService) pool.get(cacheManager);
        // Sampling runs on a thread named PerformanceMonitor, found by scanning every live thread.
        Callable<Boolean> sampling = () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("PerformanceMonitor"));
        assertTrue(sampling.call());
        PerformanceManager.release();
        assertTrue(reports.isShutdown());
        // The pool must already be shut down when release returns, while the sampling thread may
        // end later, so its end is awaited.
        await("sampling thread ends", () -> !sampling.call());
    }

    @Test
    public void servedConfigKeepsEnabledModulesAndASampleMissOrBadReplyReleasesAll() throws Exception {
        // cpu and fps are missing, so they read as false and are released
        restart("{\"sampleHit\":true,\"apiError\":true,\"config\":{\"loadtime\":true,\"memory\":true,\"max\":500}}");
        assertNotNull(PerformanceManager.getContext());
        assertFalse(FpsStatisticsManager.getInstance().isInit());
        assertTrue(LoadingTimeStatisticsManager.getInstance().isInit());
        // A released statistic has no cache, so null here means cpu was not kept.
        assertNull(cache(CpuStatistics.class));
        assertNotNull(cache(MemoryStatistics.class));
        assertNotNull(cache(CrashStatistics.class));
        assertEquals(Constants.Status.OPEN, Configuration.getInstance().getStatus());
        assertEquals(500, Configuration.getInstance().getConfig().getMax());

        // A sample miss releases everything, which clears the SDK's context.
        restart("{\"sampleHit\":false,\"config\":{\"cpu\":true}}");
        assertNull(PerformanceManager.getContext());
        assertFalse(Configuration.getInstance().getConfig().isCpu()); // without a hit the flags stay as they were

        // A hit without the config object is handled like a bad reply and also releases
        // everything.
        restart("{\"sampleHit\":true}"); // no config object
        assertNull(PerformanceManager.getContext());
    }

    @Test
    public void uncaughtExceptionIsStoredAndItsLogSentAtTheNextStartOnWifiWhenCrashWifi() throws Exception {
        String crashWifi = "{\"sampleHit\":true,\"config\":{\"crashWifi\":true}}";
        restart(crashWifi);
        // An activity is set up so that the crash record can name it as activityName.
        Robolectric.buildActivity(Activity.class).setup();
        StandInServer.get().clearReceived();
        PerformanceManager.customizePerformancePost("perf.crash.custom", Collections.singletonMap("count", 1), null);
        // The exception ends a thread of its own, so it reaches uncaught-exception handling, where
        // the crash is stored.
        crash("perf test crash");

        // the next start, on a mobile network: the performance data kept at the crash goes out, the crash log stays,
        // and so does it through a crash in this run
        restart(crashWifi);
        // The custom metric posted just before the crash arrives during this later run.
        await("crash-time data", () -> received().contains("perf.crash.custom"));
        // No body carries logs yet, because crashWifi holds crash logs back on the default mobile
        // network.
        assertFalse(received().contains("\"logs\""));
        // A second crash in this run is stored alongside the first.
        crash("perf test crash again");

        // the start after it, on WIFI: the crash log kept in the database goes out with env
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared so that the first body received after this restart is the crash upload.
        StandInServer.get().clearReceived();
        restart(crashWifi);
        await("crash log", () -> !StandInServer.get().received(COLLECT).isEmpty());
        JSONObject body = new JSONObject(StandInServer.get().received(COLLECT).get(0));
        // Both stored crashes go out in one body in the order they happened: index 0 is the first
        // crash, index 1 the second.
        assertEquals(2, body.getJSONArray("logs").length());
        assertTrue(body.getJSONArray("logs").getJSONObject(1).toString().contains("perf test crash again"));
        JSONObject crash = body.getJSONArray("logs").getJSONObject(0);
        assertEquals("crash", crash.getString("type"));
        assertTrue(crash.getJSONObject("tags").getString("log").contains("perf test crash"));
        // crashId begins with the uuid passed to start, which env also carries as deviceId.
        assertTrue(crash.getString("crashId").startsWith(UUID));
        assertEquals(Activity.class.getName(), crash.getJSONObject("optionalTags").getString("activityName"));
        assertEquals(UUID, body.getJSONObject("env").getString("deviceId"));
    }

    @Test
    public void samplingKeepsTheStatedOffsetsAndEndsForGood() throws Exception {
        // null leaves the served config file as it is.
        restart(null);
        // Releasing the SDK's own cpu and memory statistics lets the shared clock run out of work
        // and clear mFuture; the test then drives its own instances by hand.
        CpuStatisticsManager.getInstance().release();
        MemoryStatisticsManager.getInstance().release();
        Field clock = MonitorThreadM.class.getDeclaredField("mFuture");
        clock.setAccessible(true);
        await("the clock drops the stopped statistics and stops", () -> clock.get(MonitorThreadM.getInstance()) == null);
        Configuration config = Configuration.getInstance();
        config.setStartTime(System.currentTimeMillis() - 10500); // a tick of the clock now stores nothing
        MemoryStatistics memory = new MemoryStatistics();
        CpuStatistics cpu = new CpuStatistics();
        memory.init();
        memory.start();
        cpu.init();
        cpu.start();
        MonitorThreadM.getInstance().remove(memory); // ticked by hand below
        MonitorThreadM.getInstance().remove(cpu);
        // every 3 s up to 31 s, then every 10 s, offsets in whole seconds
        for (long elapsed : new long[]{500, 9400, 10400, 40500, 45000}) {
            config.setStartTime(System.currentTimeMillis() - elapsed);
            assertTrue(memory.onExecute());
        }
        assertEquals(List.of(0L, 9000L, 40000L), offsets(cache(MemoryStatistics.class)));
        // Past 120 s memory sampling ends and onExecute answers false.
        config.setStartTime(System.currentTimeMillis() - 121500);
        assertFalse(memory.onExecute());
        // Once ended it stays ended, even with the start time moved back to now.
        config.setStartTime(System.currentTimeMillis());
        assertFalse(memory.onExecute());
        assertFalse(memory.needExecuteNext());

        // Keeps the CPU busy for about 300 ms so the next cpu sample has work to measure.
        for (long busy = System.currentTimeMillis() + 300; System.currentTimeMillis() < busy; ) {
            Math.sqrt(busy);
        }
        assertTrue(cpu.onExecute());
        List<Entity> samples = new ArrayList<>();
        cache(CpuStatistics.class).getAllData(samples);
        double rate = samples.get(0).toJson().getJSONObject("metrics").getDouble("mobile.cpu");
        // The rate is a percentage and must lie in (0, 100].
        assertTrue(String.valueOf(rate), rate > 0 && rate <= 100);
        config.setStartTime(System.currentTimeMillis() - 120500); // cpu stops at 120 s
        assertFalse(cpu.onExecute());
        assertFalse(cpu.needExecuteNext());
    }

    /** A new process: nothing of the SDK started, a fresh switch config. */
    private static void newProcess() throws ReflectiveOperationException {
        // Released first so nothing from an earlier start keeps running.
        PerformanceManager.release();
        // Configuration's singleton lives in Stub.INSTANCE; a new Configuration there drops the
        // flags, token and served config of the earlier start.
        Field instance = Configuration.Stub.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, new Configuration());
    }

    /**
     * Starts as MainApplication does in a new process and waits until the switch reply is handled. perfSwitches
     * (null: the data file's own) is served for that one reply; the data file is put back at once, whatever happens.
     */
    private static void restart(String perfSwitches) throws Exception {
        StandInServer.start();
        // The original bytes are read before any edit so the finally block can restore them
        // exactly.
        byte[] served = Files.readAllBytes(CONFIG);
        if (perfSwitches != null) {
            // Only the perfSwitches key is replaced; the rest of the served config stays as read.
            Files.write(CONFIG, new JSONObject(new String(served, "UTF-8"))
                    .put("perfSwitches", new JSONObject(perfSwitches)).toString().getBytes("UTF-8"));
        }
        try {
            newProcess();
            PerformanceManager.start(RuntimeEnvironment.getApplication(), TOKEN, UUID);
            // Either the reply was accepted or the SDK released itself and cleared its context;
            // both mean the reply has been handled.
            await("config handled", () -> Configuration.getInstance().getIsGetServerConfig()
                    || PerformanceManager.getContext() == null);
        } finally {
            if (perfSwitches != null) {
                Files.write(CONFIG, served);
            }
        }
        // Runs whatever the reply handling posted to the main thread before the test inspects
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void crash(String message) throws InterruptedException {
        // A fresh thread, so the exception ends only that thread; join waits for it to finish
        // before the test goes on.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        crashing.join();
    }

    private static String received() {
        // All collect bodies received so far as one string, for substring checks.
        return StandInServer.get().received(COLLECT).toString();
    }

    private static ICache<Entity> cache(Class<?> statistics) {
        // Caches are keyed by the statistics class's full name; null means none was created.
        return CacheManagerFactory.getInstance().getCache(statistics.getName());
    }

    /**
     * Reads the offset tag of each sample, in cache order.
     */
    private static List<Long> offsets(ICache<Entity> cache) throws Exception {
        List<Entity> samples = new ArrayList<>();
        cache.getAllData(samples);
        List<Long> offsets = new ArrayList<>();
        for (Entity sample : samples) {
            offsets.add(sample.toJson().getJSONObject("tags").getLong("offset"));
        }
        return offsets;
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s and idles the main looper each round, so work the SDK
        // posts there can run.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
