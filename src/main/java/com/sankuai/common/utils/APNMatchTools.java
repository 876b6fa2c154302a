package com.sankuai.common.utils;

/**
 * Reduces an APN name to one of the known carrier APNs, e.g. "CMWAP" or "cmwap:gprs" gives "cmwap".
 */
public class APNMatchTools {

    public static final String CMWAP = "cmwap";
    public static final String CMNET = "cmnet";
    public static final String GWAP_3 = "3gwap";
    public static final String GNET_3 = "3gnet";
    public static final String UNIWAP = "uniwap";
    public static final String UNINET = "uninet";
    public static final String CTWAP = "ctwap";
    public static final String CTNET = "ctnet";

    /**
     * Returns "" for a null, empty or unknown name.
     */
    public static String matchAPN(String currentName) {
        if (currentName == null || "".equals(currentName)) {
            return "";
        }
        currentName = currentName.toLowerCase();
        if (currentName.startsWith(CMWAP)) {
            return CMWAP;
        } else if (currentName.startsWith(CMNET)) {
            return CMNET;
        } else if (currentName.startsWith(GWAP_3)) {
            return GWAP_3;
        } else if (currentName.startsWith(GNET_3)) {
            return GNET_3;
        } else if (currentName.startsWith(UNIWAP)) {
            return UNIWAP;
        } else if (currentName.startsWith(UNINET)) {
            return UNINET;
        } else if (currentName.startsWith(CTWAP)) {
            return CTWAP;
        } else if (currentName.startsWith(CTNET)) {
            return CTNET;
        }
        return "";
    }
}
