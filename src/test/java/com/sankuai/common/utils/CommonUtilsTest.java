/*
 * Robolectric tests for three utilities: how ApnSetUtils.setAPN picks an HTTP proxy from the
 * active network, the flat key/value list CellUtils.getCellAndWifiInfo builds from a faked CDMA
 * cell and Wi-Fi scan, and MtTextUtils's full-width conversion and fixed-width truncation. Each
 * test fakes system-service state through Robolectric shadows, calls the utility and compares its
 * output. The APN test reuses one HttpClient across calls, so each check also shows what an
 * earlier call left behind.
 */
package com.sankuai.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setApnUsesCarrierProxyOnWapMobileDataOnly() {
        DefaultHttpClient client = new DefaultHttpClient();
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "CMWAP");
        ApnSetUtils.setAPN(context, client);
        // The value is compared with HttpHost.equals, so host, port and scheme must all match.
        assertEquals(new HttpHost("10.0.0.172", 80, "http"), client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));

        // The APN names are given in both upper and lower case, so these expectations hold
        // whatever the case.
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "ctwap");
        ApnSetUtils.setAPN(context, client);
        assertEquals(new HttpHost("10.0.0.200", 80, "http"), client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));

        // a net APN has no proxy
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "3gnet");
        // Because the client is reused, this call must also remove the proxy the ctwap call set.
        ApnSetUtils.setAPN(context, client);
        assertNull(client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));

        activeNetwork(ConnectivityManager.TYPE_MOBILE, "uniwap");
        ApnSetUtils.setAPN(context, client);
        // A Wi-Fi connection with a wap APN name must clear the proxy the previous mobile call
        // installed, not merely leave it unset.
        activeNetwork(ConnectivityManager.TYPE_WIFI, "uniwap");
        ApnSetUtils.setAPN(context, client);
        assertNull(client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
    }

    @Test
    public void cellAndWifiInfoListsReportedCellAndScanResults() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46003");
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation cell = new CdmaCellLocation();
        // The arguments are base station id 4321, latitude 0, longitude 0, system id 13824 and
        // network id 7.
        cell.setCellLocationData(4321, 0, 0, 13824, 7);
        shadowOf(tm).setCellLocation(cell);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The second result, with a null BSSID, is expected to be left out of the list.
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("shop", "00:11:22:33:44:55", "", -60, 2412),
                ShadowScanResult.newInstance("hidden", null, "", -70, 2412)));

        // The list alternates keys and values: the country code is the first three digits of
        // "46003", while the network code is the CDMA system id 13824, not "03".
        assertEquals(Arrays.asList("loc.mobileCountryCode", "460", "loc.mobileNetworkCode", "13824",
                "loc.radioType", "cdma", "loc.locationAreaCode", "7", "loc.cell", "4321",
                "loc.mac", "00:11:22:33:44:55", "loc.maclevel", "-60"),
                CellUtils.getCellAndWifiInfo(context));
    }

    @Test
    public void textUtilsFollowTheirComments() {
        // Letters become their full-width forms and the space becomes the ideographic space
        // U+3000.
        assertEquals("\uFF21\u3000\uFF42", MtTextUtils.toSBC("A b"));
        assertEquals("A b.", MtTextUtils.toDBC("\uFF21\u3000\uFF42\u3002"));
        // Too long: three characters plus the ellipsis U+2026 fill the width of 4.
        assertEquals("abc\u2026", MtTextUtils.formatLength("abcdef", 4));
        // Too short: padded with spaces up to the width.
        assertEquals("ab  ", MtTextUtils.formatLength("ab", 4));
        // The expectations fit a CJK character taking two columns: one character (2) plus the
        // ellipsis (1) plus a space (1) is 4.
        assertEquals("\u4E2D\u2026 ", MtTextUtils.formatLength("\u4E2D\u6587\u5B57", 4));
        assertEquals("a\u4E2D\u2026", MtTextUtils.formatLength("a\u4E2D\u6587", 4));
    }

    /**
     * Each call replaces the shadow ConnectivityManager's active network, with the APN name held
     * in the network info's extra info.
     */
    private void activeNetwork(int type, String apn) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(apn);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }
}
