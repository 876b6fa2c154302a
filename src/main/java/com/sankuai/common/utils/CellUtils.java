/*
 * Collects radio and Wi-Fi observations into one flat list of alternating key and value strings.
 * The operator code is read first, then either the filtered GSM neighbour cells or the single CDMA
 * serving cell are added, and finally each Wi-Fi scan result that has a BSSID. Keys such as
 * loc.cell repeat once per entry, so the list is not a unique-key map.
 */
package com.sankuai.common.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import java.util.ArrayList;
import java.util.List;

public class CellUtils {

    public static ArrayList<String> getCellAndWifiInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cl = tm.getCellLocation();
        ArrayList<String> arg = new ArrayList<String>();

        // MCC/MNC
        String Operator = tm.getNetworkOperator();
        String mnc = "";
        String mcc = "";
        // The first three characters become the country code and the next two the network code,
        // e.g. "12345" gives "123" and "45"; a null or shorter code leaves both empty.
        if (Operator != null && Operator.length() >= 5) {
            mcc = Operator.substring(0, 3);
            mnc = Operator.substring(3, 5);
        }

        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            String type = "gsm";
            // 获取周边基站信息
            List<NeighboringCellInfo> CellList = getNeighboringCellList(tm);
            int rssi = 0;
            int lac = 0;
            int cid = 0;

            int size = CellList.size();
            // With no neighbours left after filtering, the GSM branch adds nothing, not even the
            // operator codes.
            if (size > 0) {
                arg.add("loc.mobileCountryCode");
                arg.add(mcc);
                arg.add("loc.mobileNetworkCode");
                arg.add(mnc);
                arg.add("loc.radioType");
                arg.add(type);

                // One area code, read from the first neighbour, is sent for all neighbours.
                lac = SDKTools.neighboringCellInfoGetlac(CellList.get(0));
                arg.add("loc.locationAreaCode");
                arg.add(String.valueOf(lac));

                for (int i = 0; i < size; i++) {
                    cid = CellList.get(i).getCid();
                    rssi = CellList.get(i).getRssi();
                    arg.add("loc.cell");
                    arg.add(String.valueOf(cid));
                    arg.add("loc.celllevel");
                    arg.add(String.valueOf(rssi));

                }
            }
        } else { // cdma
            if (cl != null && cl instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) cl;
                arg.add("loc.mobileCountryCode");
                arg.add(mcc);
                arg.add("loc.mobileNetworkCode");
                // For CDMA the system id fills the network code slot and the network id the area
                // code slot; no signal level is added for the cell.
                arg.add(String.valueOf(cdmaLocation.getSystemId()));
                arg.add("loc.radioType");
                arg.add("cdma");

                String lac = String.valueOf(cdmaLocation.getNetworkId());
                arg.add("loc.locationAreaCode");
                arg.add(lac);

                arg.add("loc.cell");
                arg.add(String.valueOf(cdmaLocation.getBaseStationId()));
            }
        }

        // 获取wifi基站信息
        WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanResult sr;
        List<ScanResult> sList = myWifiManager.getScanResults();
        if (null != sList) {
            int size = sList.size();
            for (int i = 0; i < size; i++) {
                sr = sList.get(i);
                if (null != sr.BSSID) {
                    arg.add("loc.mac");
                    arg.add(sr.BSSID);
                    arg.add("loc.maclevel");
                    arg.add(String.valueOf(sr.level));
                }
            }

        }

        return arg;
    }

    /**
     * 获取周边基站信息，去掉 cid 为 65535 的项
     */
    public static List<NeighboringCellInfo> getNeighboringCellList(TelephonyManager tm) {
        List<NeighboringCellInfo> CellList = tm.getNeighboringCellInfo();

        // The list is filtered in place. Each removal shifts later items left, so i steps back to
        // recheck the same index and size shrinks to match, e.g. [65535, 7] removes index 0, then
        // checks 7 at index 0.
        int size = CellList.size();
        for (int i = 0; i < size; i++) {
            if (CellList.get(i).getCid() == 65535) {
                size--;
                CellList.remove(i);
                i--;
            }
        }
        return CellList;
    }
}
