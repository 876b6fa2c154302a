/*
 * Holds one app id's fetched config, a LogStatus per type plus a success flag. execSync fills it
 * in before publishing it to the shared map, and isLogReport reads it.
 */
package com.dianping.logreportswitcher;

import java.util.HashMap;

class Switcher {

    String appid;
    /**
     * some params from server
     */
    HashMap<String, LogStatus> statusHashMap;

    /**
     * request success or not
     */
    boolean reqSuccess;

    /**
     * isLogReport ignores the status map unless this returns true.
     */
    public boolean isReqSuccess() {
        return reqSuccess;
    }

    public void setReqSuccess(boolean reqSuccess) {
        this.reqSuccess = reqSuccess;
    }

    public HashMap<String, LogStatus> getStatusHashMap() {
        return statusHashMap;
    }

    public void setStatusHashMap(HashMap<String, LogStatus> statusHashMap) {
        this.statusHashMap = statusHashMap;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }
}
