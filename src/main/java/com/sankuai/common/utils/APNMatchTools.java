package com.sankuai.common.utils;

/**
 * Reduces an APN name to one of the known carrier APNs, e.g. "CMWAP" or "cmwap:gprs" gives "cmwap".
 */
public class APNMatchTools {

    private static final String[] APNS = {"cmwap", "cmnet", "3gwap", "3gnet", "uniwap", "uninet", "ctwap", "ctnet"};

    /**
     * Returns "" for a null, empty or unknown name.
     */
    public static String matchAPN(String currentName) {
        if (currentName == null || "".equals(currentName)) {
            return "";
        }
        currentName = currentName.toLowerCase();
        for (String apn : APNS) {
            if (currentName.startsWith(apn)) {
                return apn;
            }
        }
        return "";
    }
}
