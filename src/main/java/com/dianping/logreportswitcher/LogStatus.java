package com.dianping.logreportswitcher;

/**
 * Whether one log type may be reported, as the server config says.
 */
class LogStatus {

    String type;

    boolean upload;

    public LogStatus(String type, boolean upload) {
        this.type = type;
        this.upload = upload;
    }

    public boolean isUpload() {
        return upload;
    }
}
