/*
 * Shared constants for the performance SDK: retry settings, the report and config endpoints built
 * on BASE_URL, the top-level JSON keys of the config reply, the status codes held by
 * Configuration, and field names used in JSON payloads.
 */
package com.meituan.android.common.performance.common;

/**
 * constants class
 */
public class Constants {
    /**
     * Milliseconds that Configuration.getConfigInfo sleeps after each non-200 reply.
     */
    public static final long DEFAULT_TRY_COUNT_SLEEP_TIME = 1000L;
    /**
     * The total number of GET attempts, including the first one, not the number of extra retries.
     */
    public static final int DEFAULT_TRY_COUNT_IF_FAIL = 2;
    public static final String BASE_URL = "https://perf.example/";
    public static final String REPORT_URL = BASE_URL + "api/collect";
    /**
     * The endpoint that Configuration queries with the token, os, osVersion, appVersion and
     * deviceId parameters.
     */
    public static final String CONFIG_URL = BASE_URL + "api/mobile/switches/v2";
    public static final String API_ERROR_URL = BASE_URL + "api/mobile/error/v2";
    public static final String PERFORMANCE_URL = BASE_URL + "api/mobile/v2";
    public static final int API_ERR_REPORT_TIME = 5000;
    public static final int PERIOD = 60;
    public static final String API_COLLECT_PARAM = "?token=";
    /**
     * SAMPLE_HIT, API_ERROR and CONFIG name the top-level fields of the config reply.
     */
    public static final String SAMPLE_HIT = "sampleHit";
    public static final String API_ERROR = "apiError";
    public static final String CONFIG = "config";
    public static final String STATUS = "status";
    public static final String ERROR = "error";

    /**
     * Values of Configuration.mStatus: INIT until a reply is parsed, then OPEN when apiError is
     * true and CLOSE when it is false.
     */
    public static final class Status {
        public static final int INIT = 0;
        public static final int OPEN = 1;
        public static final int CLOSE = 2;
    }

    /**
     * KEY_CPU, KEY_MEMORY, KEY_NETWORK and KEY_FPS are read from the nested config object of the
     * reply.
     */
    public static final class KeyNode {
        public static final String KEY_BUSINESS_ERR = "businessErr";
        public static final String KEY_API_ERR = "apiErr";
        public static final String KEY_CPU = "cpu";
        public static final String KEY_MEMORY = "memory";
        public static final String KEY_TOKEN = "token";
        public static final String KEY_NETWORK = "network";
        public static final String KEY_FPS = "fps";
        public static final String KEY_TSD = "tsd";
        public static final String KEY_LOAD_TIME = "loadTime";
        public static final String KEY_ENV = "env";
        public static final String KEY_LOGS = "logs";
        public static final String KEY_CRASH = "crash";
        public static final String KEY_CUSTOMIZE = "Customize";
    }

    public class APIErrorCode {
        public static final int UNKNOWN = 0;
        public static final int FORMAT = 1;
        public static final int MISSING = 2;
        public static final int IMAGE = 3;
        public static final int AUTH = 4;
    }
}
