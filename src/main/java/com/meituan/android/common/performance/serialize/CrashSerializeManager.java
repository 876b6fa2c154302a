/*
 * Writes a crash snapshot to the database on the caller's thread. Every string in the crash
 * PerfData becomes a crash record. Then each other PerfData with a positive local count and some
 * data has its strings stored under its JSON key.
 */
package com.meituan.android.common.performance.serialize;

import com.meituan.android.common.performance.report.PerfData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class CrashSerializeManager {

    private static final String LOG_TAG = "CrashSerializeManager";

    public void startSerialize(PerfData crashPerfData, ArrayList<PerfData> perfDataAry) {

        //crash数据存储
        for (int i = 0; i < crashPerfData.mData.length(); ++i) {
            try {
                String value = crashPerfData.mData.getString(i);
                // addCrashData drops empty strings, so an empty entry adds no row.
                CrashDao.addCrashData(value);
            } catch (JSONException e) {
                //ignored
            }
        }

        //其他业务数据存储
        for (PerfData ele : perfDataAry) {
            if (ele.mLocalCount <= 0 || ele.mData.length() <= 0) {
                continue;
            }

            List<String> contentList = new ArrayList<>();
            for (int i=0;i < ele.mData.length(); ++i) {
                try {
                    String content = ele.mData.getString(i);
                    contentList.add(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
            }

            // Entries that failed to read are left out, and when every entry failed,
            // addContentData returns without writing.
            CrashDataContentDao.addContentData(ele.mJsonKey, contentList);
        }

    }
}
