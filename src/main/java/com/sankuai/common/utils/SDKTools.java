/*
 * Wraps telephony calls that depend on the Android API level, using the level parsed once from
 * Build.VERSION.SDK when the class loads.
 */
package com.sankuai.common.utils;

import android.os.Build;
import android.telephony.NeighboringCellInfo;

import java.lang.reflect.Method;

/**
 * Sdk的方法移植到这里来，不同的sdk版本采取不同的执行
 * 
 */
public class SDKTools {
    private static final int SDK_VERSION = Integer.valueOf(Build.VERSION.SDK);

    /**
     * 通过反射调用 getLac，SDK 版本不大于 3 或调用失败时返回 0
     */
    public static int neighboringCellInfoGetlac(NeighboringCellInfo nci) {
        int lac = 0;
        try {
            if (SDK_VERSION > 3) {
                Method metLac = NeighboringCellInfo.class.getMethod("getLac");
                // getLac is looked up by name rather than called directly; a null boxed result is
                // mapped to 0.
                Integer ig = (Integer )metLac.invoke(nci);
                lac = ig == null ? 0 : ig;
            }

        } catch (Exception e) {
        }
        return lac;
    }

    /**
     * 得到android sdk 版本信息
     */
    public static int getSDKVersion() {
        return SDK_VERSION;
    }

}
