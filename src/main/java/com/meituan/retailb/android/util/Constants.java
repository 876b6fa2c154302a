/*
 * Groups string constants by area in static nested holder classes. Every holder, and the outer
 * class, has a private constructor, so none is instantiated. Each field is a static final String
 * literal, which makes it a compile-time constant that Java copies into the classes reading it.
 * After changing a value, those classes must be recompiled to see it.
 */
package com.meituan.retailb.android.util;

/**
 * <ul>
 * <li>This constant class is used to store some constants used by this project.</li>
 * </ul>
 */
public class Constants {

    private Constants() {
    }

    public static class Performance {

        private Performance() {
        }

        public static final String PERFORMANCE_TEST_TOKEN = "YOUR_PERFORMANCE_TEST_TOKEN";

        public static final String PERFORMANCE_TOKEN = "YOUR_PERFORMANCE_TOKEN";
    }

    public static final String RN_SHAKE_EVENT = "rn_shake_event";

    public static class Push {

        public static final String PUSH_ID = "push_id";

        public static final String PUSH_PASSWORD = "YOUR_PUSH_PASSWORD";

        public static final String RN_PUSH_ACHIEVE_EVENT = "rn_push_achieve_event";

        public static final String RN_PUSH_MSG_EVENT = "rn_push_msg_event";

        public static final String RN_PUSH_TOKEN_UPDATE_EVENT = "rn_push_token_update_event";

        public static final String MIPUSH_APPID = "YOUR_MIPUSH_APP_ID";
        public static final String MIPUSH_APPKEY = "YOUR_MIPUSH_APP_KEY";

        public static final String HWPUSH_APP_ID = "YOUR_HWPUSH_APP_ID";

        private Push() {
        }
    }

    /**
     * Shares its simple name with android.content.SharedPreferences, so code that uses both must
     * qualify one of them.
     */
    public static class SharedPreferences {

        public static final String RN_COMMON_DATA_STORAGE_SP_NAME = "rn_common_data_storage_sp_name";

        private SharedPreferences() {
        }
    }
}
