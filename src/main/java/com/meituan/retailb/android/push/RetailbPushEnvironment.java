/*
 * Supplies the push service's PushEnvironment with this app's device id, Wi-Fi MAC address and
 * notification defaults. The device id and MAC are read once in the constructor and returned
 * unchanged afterwards. The notification getters return fixed app resources.
 */
package com.meituan.retailb.android.push;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dianping.base.push.pushservice.PushEnvironment;
import com.meituan.retailb.android.R;
import com.meituan.retailb.android.util.DeviceIdUtils;

public class RetailbPushEnvironment extends PushEnvironment {
    /**
     * PushReceiver shows only messages whose url starts with this value.
     */
    public static final String DEFAULT_NOTIFY_URI = "retailb://shop.example/rn";
    private Context mContext;
    private String mWifiMacAddress;
    private String mDeviceId;

    public RetailbPushEnvironment(Context context) {
        mContext = context;
        initData();
    }

    private void initData() {
        mWifiMacAddress = getWifiMacAddress();
        mDeviceId = DeviceIdUtils.getDeviceId(mContext);
    }

    /**
     * Returns null when there is no Wi-Fi service or no connection info.
     */
    private String getWifiMacAddress() {
        String macAddress = null;
        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                macAddress = wi.getMacAddress();
            }
        }
        return macAddress;
    }

    @Override
    public boolean isDebug() {
        // Hard-wired to false.
        return false;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getMac() {
        return mWifiMacAddress;
    }

    @Override
    public String getNotificationTitle() {
        return mContext.getResources().getString(R.string.app_name);
    }

    @Override
    public String getNotificationUrl() {
        return DEFAULT_NOTIFY_URI;
    }

    @Override
    public int getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public int getNotificationWhiteIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public int getNotificationIconBgColor() {
        // Returns the color resource id, not a resolved color value.
        return R.color.theme;
    }
}
