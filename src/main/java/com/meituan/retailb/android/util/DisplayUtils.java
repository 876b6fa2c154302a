package com.meituan.retailb.android.util;

import android.content.res.Resources;

/**
 * Screen measures. They need no Context: the system resources carry the display metrics.
 */
public class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * 屏幕宽度，单位为像素
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
