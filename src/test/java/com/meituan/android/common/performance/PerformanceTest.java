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
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.cache.ICache;
import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.common.Constants;
import com.meituan.android.common.performance.common.ConfigurationManager;
import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.cpu.CpuStatistics;
import com.meituan.android.common.performance.statistics.cpu.CpuStatisticsManager;
import com.meituan.android.common.performance.statistics.crash.CrashStatistics;
import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;
import com.meituan.android.common.performance.statistics.memory.MemoryStatistics;
import com.meituan.android.common.performance.statistics.memory.MemoryStatisticsManager;
import com.meituan.android.common.performance.thread.MonitorThreadM;
import com.meituan.retailb.android.MainApplication;
import com.meituan.retailb.android.util.UuidUtils;

import org.json.JSONArray;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PerformanceTest.App.class)
public class PerformanceTest {
    private static final String TOKEN = com.meituan.retailb.android.util.Constants.Performance.PERFORMANCE_TOKEN;
    private static final String UUID = "perf-test-uuid";
    private static final String COLLECT = "/api/collect";
    private static final Path CONFIG = Paths.get("stubs/standin/config.json");
    private static String servedConfig;

    /** The app as a new process starts it (no SDK state left by an earlier test), signed as installed. */
    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            StandInServer.start();
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                    new Signature[]{new Signature("0123456789abcdef")};
            newProcess();
            try {
                for (String name : new String[]{"mUUID", "mRegistering"}) { // a process begins without a uuid
                    Field field = UuidUtils.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(UuidUtils.getInstance(), name.equals("mUUID") ? null : false);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** A process without MainApplication: these tests start the SDK as MainApplication does. */
    public static class Bare extends Application {
        @Override
        public void onCreate() {
            StandInServer.start();
            newProcess();
        }
    }

    @After
    public void tearDown() throws Exception {
        PerformanceManager.release();
        if (servedConfig != null) {
            Files.write(CONFIG, servedConfig.getBytes(StandardCharsets.UTF_8));
            servedConfig = null;
        }
    }

    @Test
    public void appStartSamplesAndReportsTsdWithEnvUntilRelease() throws Exception {
        await("config from the app's start", () -> Configuration.getInstance().getIsGetServerConfig());
        assertEquals(TOKEN, Configuration.getInstance().getToken());
        Configuration.getInstance().setStartTime(System.currentTimeMillis());
        ShadowChoreographer.setPaused(true); // frames come as the clock moves, every 15 ms
        PerformanceManager.fpsPerformanceStart("perf.page");
        PerformanceManager.loadTimePerformanceStart("perf.page");
        PerformanceManager.loadTimePerformanceFlagGuiLoadTime("perf.page");
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        PerformanceManager.loadTimePerformanceEnd("perf.page");
        PerformanceManager.fpsPerformanceEnd("perf.page");
        PerformanceManager.customizePerformancePost("perf.custom", Collections.<String, Object>singletonMap("count", 3),
                Collections.<String, Object>singletonMap("from", "test"));
        await("cpu and memory samples", () -> cache(CpuStatistics.class).size() > 0 && cache(MemoryStatistics.class).size() > 0);

        StandInServer.get().clearReceived();
        Object cacheManager = CacheManagerFactory.getInstance();
        Method report = cacheManager.getClass().getDeclaredMethod("StartReportInternal"); // the 60 s scheduled report
        report.setAccessible(true);
        report.invoke(cacheManager);
        await("report", () -> StandInServer.get().received(COLLECT).toString().contains("perf.custom"));
        JSONObject body = null;
        for (String received : StandInServer.get().received(COLLECT)) {
            body = received.contains("perf.custom") ? new JSONObject(received) : body;
        }
        List<String> seen = new ArrayList<>();
        JSONArray tsd = body.getJSONArray("tsd");
        for (int i = 0; i < tsd.length(); i++) {
            seen.add(tsd.getJSONObject(i).getString("type"));
            seen.addAll(keys(tsd.getJSONObject(i).getJSONObject("metrics")));
        }
        assertTrue(seen.toString(), seen.containsAll(List.of("mobile.cpu", "mobile.memory", "mobile.view.avgfps",
                "mobile.view.gload", "perf.custom")));
        assertEquals(TOKEN, body.getJSONObject("env").getString("token"));
        assertEquals("Android", body.getJSONObject("env").getString("os"));

        Field field = cacheManager.getClass().getDeclaredField("mSingleThreadScheduledPool");
        field.setAccessible(true);
        ScheduledExecutorService reports = (ScheduledExecutorService) field.get(cacheManager);
        assertTrue(samplingThreadAlive());
        PerformanceManager.release();
        assertTrue(reports.isShutdown());
        await("sampling thread ends", () -> !samplingThreadAlive());
    }

    @Test
    @Config(application = Bare.class)
    public void servedConfigKeepsEnabledModulesAndASampleMissOrBadReplyReleasesAll() throws Exception {
        // cpu and fps are missing, so they read as false and are released
        restart("{\"sampleHit\":true,\"apiError\":true,\"config\":{\"loadtime\":true,\"memory\":true,\"max\":500}}");
        assertNotNull(PerformanceManager.getContext());
        assertFalse(FpsStatisticsManager.getInstance().isInit());
        assertTrue(LoadingTimeStatisticsManager.getInstance().isInit());
        assertNull(cache(CpuStatistics.class));
        assertNotNull(cache(MemoryStatistics.class));
        assertNotNull(cache(CrashStatistics.class));
        assertEquals(Constants.Status.OPEN, Configuration.getInstance().getStatus());
        assertEquals(500, Configuration.getInstance().getConfig().getMax());

        restart("{\"sampleHit\":false,\"apiError\":false,\"config\":{\"cpu\":true,\"memory\":true}}");
        assertNull(PerformanceManager.getContext());
        assertFalse(Configuration.getInstance().getConfig().isCpu());
        assertEquals(Constants.Status.CLOSE, Configuration.getInstance().getStatus());
        assertNull(ConfigurationManager.getEnvironment());

        restart("{\"sampleHit\":true,\"apiError\":false}");
        assertNull(PerformanceManager.getContext());
    }

    @Test
    @Config(application = Bare.class)
    public void uncaughtExceptionIsStoredAndItsLogSentAtTheNextStartOnWifiWhenCrashWifi() throws Exception {
        restart("{\"sampleHit\":true,\"apiError\":false,\"config\":{\"crashWifi\":true,\"cpu\":true,\"memory\":true}}");
        Robolectric.buildActivity(Activity.class).setup();
        StandInServer.get().clearReceived();
        PerformanceManager.customizePerformancePost("perf.crash.custom", Collections.<String, Object>singletonMap("count", 1), null);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("perf test crash");
        });
        crashing.start();
        crashing.join();

        // the next start, on a mobile network: the performance data kept at the crash goes out, the crash log stays
        restart(null);
        await("crash-time data", () -> StandInServer.get().received(COLLECT).toString().contains("perf.crash.custom"));
        assertFalse(StandInServer.get().received(COLLECT).toString().contains("\"logs\""));

        // the start after it, on WIFI: the crash log kept in the database goes out with env
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        StandInServer.get().clearReceived();
        restart(null);
        await("crash log", () -> !StandInServer.get().received(COLLECT).isEmpty());
        JSONObject body = new JSONObject(StandInServer.get().received(COLLECT).get(0));
        JSONObject crash = body.getJSONArray("logs").getJSONObject(0);
        assertEquals("crash", crash.getString("type"));
        assertTrue(crash.getJSONObject("tags").getString("log").contains("perf test crash"));
        assertTrue(crash.getString("crashId").startsWith(UUID));
        assertEquals(Activity.class.getName(), crash.getJSONObject("optionalTags").getString("activityName"));
        assertEquals(UUID, body.getJSONObject("env").getString("deviceId"));
    }

    @Test
    @Config(application = Bare.class)
    public void samplingKeepsTheStatedOffsetsAndEndsForGood() throws Exception {
        restart("{\"sampleHit\":true,\"config\":{\"cpu\":true,\"memory\":true}}");
        CpuStatisticsManager.getInstance().release();
        MemoryStatisticsManager.getInstance().release();
        Configuration config = Configuration.getInstance();
        config.setStartTime(System.currentTimeMillis() - 10500);
        MemoryStatistics memory = new MemoryStatistics();
        CpuStatistics cpu = new CpuStatistics();
        for (MonitorThreadM.MonitorListener statistics : new MonitorThreadM.MonitorListener[]{memory, cpu}) {
            ((com.meituan.android.common.performance.statistics.AbstractSystemStatusStatistics) statistics).init();
            ((com.meituan.android.common.performance.statistics.AbstractSystemStatusStatistics) statistics).start();
            MonitorThreadM.getInstance().remove(statistics); // ticked by hand below
        }
        // every 3 s up to 31 s, then every 10 s, offsets in whole seconds
        for (long elapsed : new long[]{500, 9400, 10400, 40500, 45000}) {
            config.setStartTime(System.currentTimeMillis() - elapsed);
            assertTrue(memory.onExecute());
        }
        assertEquals(List.of(0L, 9000L, 40000L), offsets(cache(MemoryStatistics.class)));
        config.setStartTime(System.currentTimeMillis() - 121500);
        assertFalse(memory.onExecute());
        config.setStartTime(System.currentTimeMillis());
        assertFalse(memory.onExecute());
        assertFalse(memory.needExecuteNext());

        for (long busy = System.currentTimeMillis() + 300; System.currentTimeMillis() < busy; ) {
            Math.sqrt(busy);
        }
        assertTrue(cpu.onExecute());
        List<Entity> samples = new ArrayList<>();
        cache(CpuStatistics.class).getAllData(samples);
        double rate = samples.get(0).toJson().getJSONObject("metrics").getDouble("mobile.cpu");
        assertTrue(String.valueOf(rate), rate > 0 && rate <= 100);
        config.setStartTime(System.currentTimeMillis() - 120500); // cpu stops at 120 s
        assertFalse(cpu.onExecute());
        assertFalse(cpu.needExecuteNext());
    }

    /** A new process: nothing of the SDK started, a fresh switch config. */
    private static void newProcess() {
        PerformanceManager.release();
        try {
            Field instance = Configuration.Stub.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, new Configuration());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves perfSwitches (null keeps them), then starts as MainApplication does and waits for the reply's effect. */
    private static void restart(String perfSwitches) throws Exception {
        if (perfSwitches != null) {
            serve(perfSwitches);
        }
        newProcess();
        PerformanceManager.start(RuntimeEnvironment.getApplication(), TOKEN, UUID);
        await("config handled", () -> Configuration.getInstance().getIsGetServerConfig()
                || PerformanceManager.getContext() == null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void serve(String perfSwitches) throws Exception {
        if (servedConfig == null) {
            servedConfig = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8);
        }
        JSONObject all = new JSONObject(servedConfig).put("perfSwitches", new JSONObject(perfSwitches));
        Files.write(CONFIG, all.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static ICache<Entity> cache(Class<?> statistics) {
        return CacheManagerFactory.getInstance().getCache(statistics.getName());
    }

    private static List<Long> offsets(ICache<Entity> cache) throws Exception {
        List<Entity> samples = new ArrayList<>();
        cache.getAllData(samples);
        List<Long> offsets = new ArrayList<>();
        for (Entity sample : samples) {
            offsets.add(sample.toJson().getJSONObject("tags").getLong("offset"));
        }
        return offsets;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static boolean samplingThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PerformanceMonitor") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
