/*
 * Starts, stops and fronts the performance statistics modules for the whole process. start() must
 * run on the main thread. It records the application context, begins watching activities,
 * initialises the modules picked by a Module bit mask, and then starts pulling the server
 * configuration. The static context field is the shared "started" marker: start() does nothing
 * once it is set, release() does nothing while it is null, and every static reporting helper
 * silently drops its call unless it is set and the matching manager reports isInit(). release()
 * tears the modules, thread pool, configuration and caches down and clears the marker, so start()
 * can run again.
 */
package com.meituan.android.common.performance;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.common.ConfigurationManager;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.cpu.CpuStatisticsManager;
import com.meituan.android.common.performance.statistics.crash.CrashStatisticsManager;
import com.meituan.android.common.performance.statistics.customize.CustomizeStatisticsManager;
import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;
import com.meituan.android.common.performance.statistics.memory.MemoryStatisticsManager;
import com.meituan.android.common.performance.utils.ActivityUtil;
import com.meituan.android.common.performance.utils.HttpsUtil;
import com.meituan.android.common.performance.utils.LogUtil;
import com.meituan.android.common.performance.utils.ThreadPoolUtil;

import java.util.Map;

/**
 * description: 性能统计顶层管理器类
 */
public class PerformanceManager {

	public static final String LOG_TAG = "PerformanceManager";

	/**
	 * Non-null exactly between a successful start() and the next release(); volatile so callers on
	 * other threads see the change without locking.
	 */
	private static volatile Context mContext = null;

    /**
     * 3秒帧率统计时长
     */
    public static final int FPS_INSPECT_3_SECOND = 3;

    /**
     * 30秒帧率统计时长
     */
    public static final int FPS_INSPECT_30_SECOND = 30;

    /**
     * Mutable bit-mask builder that picks which statistics modules start() initialises; each
     * enable or disable call changes this instance and returns it, so calls can be chained.
     */
    public static final class Module {
        private static final int DISABLE = 0x00;
        /**
         * Flags begin at bit 1, so the values are 2, 4, 8, 16 and 32 and ALL is 62;
         * enableAll().disableCpu() leaves 62 & ~2 = 60, which keeps every module except CPU.
         */
        private static final int CPU = 0x01 << 1;
        private static final int MEMORY = 0x01 << 2;
        private static final int CRASH = 0x01 << 3;
        private static final int LOADTIME = 0x01 << 4;
        private static final int FPS = 0x01 << 5;
        private static final int ALL = CPU | MEMORY | CRASH | LOADTIME | FPS;

        private int moduleType;

        public static Module enableAll() {
            return new Module(ALL);
        }

        public static Module disableAll() {
            return new Module(DISABLE);
        }

        private Module(int moduleType) {
            this.moduleType = moduleType;
        }

        public Module enableCPU() {
            moduleType |= CPU;
            return this;
        }

        public Module disableCPU() {
            moduleType &= ~CPU;
            return this;
        }

        private boolean isEnableCpu() {
            return (moduleType & CPU) != 0;
        }

        public Module enableMemory() {
            moduleType |= MEMORY;
            return this;
        }

        public Module disableMemory() {
            moduleType &= ~MEMORY;
            return this;
        }

        private boolean isEnableMemory() {
            return (moduleType & MEMORY) != 0;
        }

        public Module enableCrash() {
            moduleType |= CRASH;
            return this;
        }

        public Module disableCrash() {
            moduleType &= ~CRASH;
            return this;
        }

        private boolean isEnableCrash() {
            return (moduleType & CRASH) != 0;
        }

        public Module enableLoadTime() {
            moduleType |= LOADTIME;
            return this;
        }

        public Module disableLoadTime() {
            moduleType &= ~LOADTIME;
            return this;
        }

        private boolean isEnableLoadTime() {
            return (moduleType & LOADTIME) != 0;
        }

        public Module enableFps() {
            moduleType |= FPS;
            return this;
        }

        public Module disableFps() {
            moduleType &= ~FPS;
            return this;
        }

        private boolean isEnableFps() {
            return (moduleType & FPS) != 0;
        }
    }

    /**
     * 获取Context
     * @return context
     */
	public static Context getContext()
	{
		return mContext;
	}

    /**
     * 启动全部模块
     * @param application
     */
    public static void start(Application application, String token, String uuid) {
        start(application, token, uuid, null);
    }

	/**
	 * description: init performance environment
	 * @param application context
     * @param token
     * @param uuid
	 */
	public static void start(Application application, String token, String uuid, Module module)
    {
        // Both this check and the ones below throw before any state changes, so a rejected call
        // leaves the manager not started.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("need main thread");
        }
		if (application == null) {
			throw new IllegalStateException("application is empty");
		}

        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("token is empty");
        }
        if (TextUtils.isEmpty(uuid)) {
            throw new IllegalStateException("uuid is empty");
        }

		// A second start() after a successful one is ignored entirely, including a different
		// Module argument; call release() first to change the modules.
		if(null == mContext)
		{
            // A null module means every module is on, which is also what the three-argument
            // overload passes.
            if (module == null) {
                module = Module.enableAll();
            }

			// Assigned before the managers below are initialised, so getContext() already returns
			// non-null while they run.
			mContext = application.getApplicationContext();

            //init
            ActivityUtil.getInstance().init(application);

            //start
            ActivityUtil.getInstance().startWatchingActivities();

            // FPS and load-time managers are only initialised here, while crash, memory and CPU
            // managers are also started; a module left out of the mask keeps isInit() false, so
            // its helper methods below do nothing.
            if (module.isEnableFps()) {
                FpsStatisticsManager.getInstance().init();
            }

            if (module.isEnableLoadTime()) {
                LoadingTimeStatisticsManager.getInstance().init();
            }

            if (module.isEnableCrash()) {
                CrashStatisticsManager.getInstance().init();
                CrashStatisticsManager.getInstance().start();
            }

            if (module.isEnableMemory()) {
                MemoryStatisticsManager.getInstance().init();
                MemoryStatisticsManager.getInstance().start();
            }

            if (module.isEnableCpu()) {
                CpuStatisticsManager.getInstance().init();
                CpuStatisticsManager.getInstance().start();
            }

            // Custom statistics are initialised whatever the mask says, so
            // customizePerformancePost works in every started configuration.
            CustomizeStatisticsManager.getInstance().init();

            //pull serverconfig
            ConfigurationManager.start(token, uuid);
		}
			
	}


    /**
     * Must run on the main thread like start(). Activity watching stops first so no new page
     * events reach modules that are being released. The cache managers are released last, just
     * before the context is cleared.
     */
    public static void release()
    {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("need main thread");
        }
		// Calling release() when not started, or twice in a row, does nothing.
		if(null != mContext)
		{
            ActivityUtil.getInstance().stopWatchingActivities();

			LoadingTimeStatisticsManager.release();

            FpsStatisticsManager.release();

            CustomizeStatisticsManager.release();

            CrashStatisticsManager.getInstance().release();

            MemoryStatisticsManager.getInstance().release();

            CpuStatisticsManager.getInstance().release();

            ThreadPoolUtil.release();

            ActivityUtil.release();

            ConfigurationManager.release();

            CacheManagerFactory.release();

			// Cleared only after every module is released, which makes the next start() run its
			// full set-up again.
			mContext = null;
		}
	}

	/**
	 * Loading page time point of start Loading page
     * @param tag the tag of the page
     */
	public static void loadTimePerformanceStart(String tag)
	{
		// Calls made before start(), after release(), or while the load-time module is off are
		// silently dropped, not queued.
		if(getContext() != null && LoadingTimeStatisticsManager.getInstance().isInit())
			LoadingTimeStatisticsManager.getInstance().statisticsStart(tag);
	}

	/**
	 * Loading page time point of GuiLoadTime End
     * @param tag the tag of the page
     */
	public static void loadTimePerformanceFlagGuiLoadTime(String tag){
		if(getContext() != null && LoadingTimeStatisticsManager.getInstance().isInit())
			LoadingTimeStatisticsManager.getInstance().statisticsFlagGuiLoadTime(tag);
	}

	/**
	 * use this when TotalLoadTime start
     * @param tag the tag of the page
     */
	public static void loadTimePerformanceFlagTotalLoadTime(String tag)
    {
		if(getContext() != null && LoadingTimeStatisticsManager.getInstance().isInit())
		{
			LoadingTimeStatisticsManager.getInstance().statisticsFlagTotalLoadTime(tag);
		}
	}
	
	/**
	 * use this when TotalLoadTime start
	 * @param tag the tag of the page
     * @param totalStartTime extra tag
	 */
	public static void loadTimePerformanceFlagTotalLoadTime(String tag,String totalStartTime) {
		if(getContext() != null && LoadingTimeStatisticsManager.getInstance().isInit())
		{
			LoadingTimeStatisticsManager.getInstance().statisticsFlagTotalLoadTime(tag,totalStartTime);
		}
	}


	/**
	 * Loading page time when loading page end
     * @param tag the tag of the page
     */
	public static void loadTimePerformanceEnd(String tag)
	{
		if(getContext() != null && LoadingTimeStatisticsManager.getInstance().isInit())
			LoadingTimeStatisticsManager.getInstance().statisticsEnd(tag);
	}

    /**
     * FPS start
     * @param tag the tag of the page
     */
    public static void fpsPerformanceStart(String tag)
    {
        // Calls are dropped on devices below API level 16, before start(), or when the FPS module
        // was left out of the mask.
        if (Build.VERSION.SDK_INT >= 16
                && getContext() != null
                && FpsStatisticsManager.getInstance().isInit()) {
            FpsStatisticsManager.getInstance().statisticsStart(tag);
        }
    }

    /**
     * FPS inspect, but time range set in custom
     * @param tag the tag of the page
     * @param time custom time
     */
    public static void fpsPerformanceStart(String tag, int time)
    {
        // Same guards as the one-argument form; time is handed on unchanged, and
        // FPS_INSPECT_3_SECOND and FPS_INSPECT_30_SECOND are the two durations this class
        // declares.
        if (Build.VERSION.SDK_INT >= 16
                && getContext() != null
                && FpsStatisticsManager.getInstance().isInit()) {
            FpsStatisticsManager.getInstance().statisticsStart(tag, time);
        }
    }

    /**
     * FPS end
     * @param tag the tag of the page
     */
    public static void fpsPerformanceEnd(String tag)
    {
        if (Build.VERSION.SDK_INT >= 16
                && getContext() != null
                && FpsStatisticsManager.getInstance().isInit()) {
            FpsStatisticsManager.getInstance().statisticsEnd(tag);
        }
    }


	/**
	 * add custom log
	 * @param tag the tag of the page
	 * @param metrix custom log metrix
	 * @param properties custom log properties
	 */
	public static void customizePerformancePost(String tag,
	                                            Map<String, Object> metrix,
	                                            Map<String, Object> properties)
	{
		// CustomManager.post ends up here, so that older entry point is also dropped unless the
		// manager has been started.
		if(getContext() != null && CustomizeStatisticsManager.getInstance().isInit())
			CustomizeStatisticsManager.getInstance().post(tag, metrix, properties);
	}

    /**
     * Instance methods that read the memory and CPU managers directly, with none of the started or
     * isInit checks that the static helpers apply.
     */
    public long  memoryPerformanceCurrentSize() {
        return MemoryStatisticsManager.getInstance().getCurrentUseMemorySize();
    }

    public double cpuPerformanceCurrentUseRate() {
        return CpuStatisticsManager.getInstance().getCpuRate();
    }

    /**
     * 开启debug模式
     */
    public static void enableDebug() {
        // Debug mode switches both log output and the HTTPS helper's debug flag together;
        // disableDebug turns both off.
        LogUtil.enable(true);
        HttpsUtil.setDebug(true);
    }

    /**
     * 关闭debug模式
     */
    public static void disableDebug() {
        LogUtil.enable(false);
        HttpsUtil.setDebug(false);
    }
}
