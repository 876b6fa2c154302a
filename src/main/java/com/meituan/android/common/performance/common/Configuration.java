/*
 * Holds the process-wide performance-monitoring switches that are fetched from a remote config
 * endpoint. start() launches a background thread that runs getConfigInfo(). That method retries
 * the GET and parses the JSON reply into the sample and API-error flags, the nested Config
 * switches and the status code. It then reports success or failure through the registered
 * ConfigCallbackListener. The AtomicBoolean mIsReporting keeps at most one fetch running, and
 * callers must set the token, UUID and listener before start(), because the fetch thread reads
 * them.
 */
package com.meituan.android.common.performance.common;

import android.net.Uri;
import android.os.Build;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.utils.AppUtil;
import com.meituan.android.common.performance.utils.HttpsUtil;
import com.meituan.android.common.performance.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Configuration {
    private final String LOG_TAG = "Configuration";
    private String mToken;
    private String mUUID;
    /**
     * Set from the "apiError" field of the last parsed reply; it decides whether min and max are
     * read and whether the status becomes OPEN or CLOSE.
     */
    private volatile boolean mApiError;
    private volatile boolean mSampleHit;
    /**
     * Becomes true only after a reply has been fully parsed and is never reset here;
     * ConfigurationManager reads it to decide what to do on a timeout.
     */
    private volatile boolean mIsGetServerConfig;
    private Config mConfig;
    /**
     * Guards start() so that overlapping calls don't run two fetches; it is cleared when
     * getConfigInfo returns.
     */
    private AtomicBoolean mIsReporting = new AtomicBoolean(false);
    /**
     * Holds the wall-clock millis from when the singleton was first constructed, unless
     * setStartTime replaces it.
     */
    private Long mStartTime;
    /**
     * One of Constants.Status: INIT from the constructor, then OPEN or CLOSE after a successful
     * parse.
     */
    private int mStatus;
    /**
     * Called with the fetch outcome on the fetch thread, not on the thread that called start().
     */
    private ConfigCallbackListener mConfigCallbackListener;

    public Configuration() {
        mStartTime = System.currentTimeMillis();
        mConfig = new Config();
        setStatus(Constants.Status.INIT);
    }

    /**
     * Holder class: INSTANCE is built when Stub is first initialized, which the first getInstance
     * call triggers, so the JVM's class-init locking creates it once without explicit
     * synchronization.
     */
    public static class Stub {
        private static Configuration INSTANCE = new Configuration();
    }

    public static Configuration getInstance() {
        return Stub.INSTANCE;
    }

    public void setApiError(boolean apiError) {
        this.mApiError = apiError;
    }

    public boolean isSampleHit() {
        return mSampleHit;
    }

    public void setSampleHit(boolean sampleHit) {
        this.mSampleHit = sampleHit;
    }

    public Config getConfig() {
        return mConfig;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public void setUUID(String deviceId) {
        this.mUUID = deviceId;
    }

    public String getUUID() {
        return mUUID;
    }

    public Long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Long startTime) {
        this.mStartTime = startTime;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public void start() {
        // This check is only a cheap early exit; two callers can both pass it, so the
        // compareAndSet inside the thread is what keeps a single fetch running.
        if (mIsReporting.get()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mIsReporting.compareAndSet(false, true)) {
                    getConfigInfo();
                    // Reset so that a later start() can fetch again.
                    mIsReporting.set(false);
                }
            }
        }).start();
    }

    /**
     * Makes up to DEFAULT_TRY_COUNT_IF_FAIL GET requests, then parses whatever body the last
     * attempt left; an empty or null body, or any failure while parsing, ends with onCall(false).
     */
    private void getConfigInfo() {
        String response = "";
        HttpsUtil.Status status = new HttpsUtil.Status();
        try {
            // With the value 2: attempt one fails, count becomes 1, the thread sleeps 1000 ms and
            // loops; attempt two fails, count becomes 0, it sleeps again, and the loop exits
            // holding the second body.
            int count = Constants.DEFAULT_TRY_COUNT_IF_FAIL;
            do {
                // The URI is rebuilt on each attempt, so the token and UUID are read afresh every
                // time; appVersion is the app's version name.
                String uri = Uri.parse(Constants.CONFIG_URL)
                        .buildUpon()
                        .appendQueryParameter("token", getToken())
                        .appendQueryParameter("os", "Android")
                        .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                        .appendQueryParameter("appVersion", AppUtil.getVersionName(PerformanceManager.getContext()))
                        .appendQueryParameter("deviceId", getUUID())
                        .build().toString();
                // HttpsUtil.get fills status.mCode, and the returned body is kept even when the
                // code is not 200.
                response = HttpsUtil.get(uri, status);
                count--;
                if (status.mCode != 200) {
                    Thread.sleep(Constants.DEFAULT_TRY_COUNT_SLEEP_TIME);
                }
                if (status.mCode == 200) {
                    break;
                }
            } while (count > 0);
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "Config - run: " + e.getMessage(), e);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "Config - run: " + e.getMessage(), e);
        } finally {
            // Runs after a normal exit and after a caught exception; when no body was stored, the
            // listener hears false and the return skips parsing.
            if (response == null || "".equals(response)) {
                if (mConfigCallbackListener != null) {
                    mConfigCallbackListener.onCall(false);
                }
                return;
            }
        }
        LogUtil.d(PerformanceManager.LOG_TAG, "config json=" + response);
        try {
            JSONObject json = new JSONObject(response);
            // optBoolean yields false for a missing key, so an absent field reads as off.
            boolean sampleHit = json.optBoolean(Constants.SAMPLE_HIT);
            setSampleHit(sampleHit);
            boolean apiError = json.optBoolean(Constants.API_ERROR);
            setApiError(apiError);
            // optJSONObject returns null when "config" is missing; the next line then throws, and
            // the catch below turns that into onCall(false).
            JSONObject configJson = json.optJSONObject(Constants.CONFIG);
            // crashWifi is read on every parsed reply, whatever sampleHit says.
            mConfig.setCrashWifi(configJson.optBoolean("crashWifi"));
            // When the device is not sampled, the feature switches keep their earlier values,
            // which for a fresh Config are all false.
            if (sampleHit) {
                mConfig.setCpu(configJson.optBoolean(Constants.KeyNode.KEY_CPU));
                mConfig.setMemory(configJson.optBoolean(Constants.KeyNode.KEY_MEMORY));
                mConfig.setAnr(configJson.optBoolean("anr"));
                mConfig.setNetwork(configJson.optBoolean(Constants.KeyNode.KEY_NETWORK));
                mConfig.setFps(configJson.optBoolean(Constants.KeyNode.KEY_FPS));
                mConfig.setPage(configJson.optBoolean("page"));
                mConfig.setLoadTime(configJson.optBoolean("loadtime"));
            }
            // min and max are only updated when apiError is true; optInt gives 0 for a missing
            // key.
            if (apiError) {
                mConfig.setMax(configJson.optInt("max"));
                mConfig.setMin(configJson.optInt("min"));
                setStatus(Constants.Status.OPEN);
            } else {
                setStatus(Constants.Status.CLOSE);
            }
            if (mConfigCallbackListener != null) {
                mConfigCallbackListener.onCall(true);
            }
            // This is set after the callback, so a listener that calls getIsGetServerConfig from
            // onCall still sees the previous value.
            mIsGetServerConfig = true;
        } catch (Exception e) {
            if (mConfigCallbackListener != null) {
                mConfigCallbackListener.onCall(false);
            }
            LogUtil.e(LOG_TAG, "Config - run: " + e.getMessage(), e);
        }

    }

    public boolean getIsGetServerConfig() {
        return mIsGetServerConfig;
    }

    public ConfigCallbackListener getConfigCallbackListener() {
        return mConfigCallbackListener;
    }

    public void setConfigCallbackListener(ConfigCallbackListener configCallbackListener) {
        mConfigCallbackListener = configCallbackListener;
    }

    public interface ConfigCallbackListener {
        void onCall(boolean isSuccess);
    }

    /**
     * An inner, non-static class, so each Config belongs to its Configuration; getConfigInfo
     * writes it on the fetch thread while other threads read it.
     */
    public class Config {
        public volatile boolean fps;
        public volatile boolean cpu;
        public volatile boolean memory;
        public volatile boolean network;
        public volatile boolean page;
        public volatile boolean anr;
        private boolean loadTime;
        private boolean crashWifi;
        /**
         * Written only when a reply has apiError set; otherwise these stay at 0.
         */
        public volatile int max;
        public volatile int min;

        public boolean isCpu() {
            return cpu;
        }

        public void setCpu(boolean cpu) {
            this.cpu = cpu;
        }

        public boolean isMemory() {
            return memory;
        }

        public void setMemory(boolean memory) {
            this.memory = memory;
        }

        public boolean isNetwork() {
            return network;
        }

        public void setNetwork(boolean network) {
            this.network = network;
        }

        public boolean isPage() {
            return page;
        }

        public void setPage(boolean page) {
            this.page = page;
        }

        public boolean isFps() {
            return fps;
        }

        public void setFps(boolean fps) {
            this.fps = fps;
        }

        public boolean isAnr() {
            return anr;
        }

        public void setAnr(boolean anr) {
            this.anr = anr;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public boolean isCrashWifi() {
            return crashWifi;
        }

        public void setCrashWifi(boolean crashWifi) {
            this.crashWifi = crashWifi;
        }

        public boolean isLoadTime() {
            return loadTime;
        }

        public void setLoadTime(boolean loadTime) {
            this.loadTime = loadTime;
        }
    }
}
