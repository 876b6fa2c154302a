/*
 * Adapts BaseMonitorService for push reporting. It defines the result codes the push code reports,
 * such as CODE_NO_DPPUSH_TOKEN, and identifies reports by the current push token.
 */
package com.dianping.base.push.pushservice;

import android.content.Context;

import com.dianping.monitor.impl.BaseMonitorService;

public class PushMonitorService extends BaseMonitorService {

    public static final int CODE_SUCCESS = 200;
    public static final int CODE_NO_DPPUSH_TOKEN = -901;
    public static final int CODE_TIMEOUT = -151;
    public static final int CODE_BREAK = -152;
    public static final int CODE_SEND_FAIL = -154;
    public static final int CODE_READ_FAIL = -156;
    public static final int CODE_UNKNOWN_ERROR = -170;

    private final Context mContext;

    public PushMonitorService(Context ctx) {
        super(ctx, 1);
        this.mContext = ctx;
    }

    public PushMonitorService(Context ctx, String cat) {
        super(ctx, cat);
        this.mContext = ctx;
    }

    @Override
    protected String getUnionid() {
        // The token is read on each call, so it reflects later token changes. It is "" before any
        // token has been stored.
        return Push.getToken(mContext);
    }

}
