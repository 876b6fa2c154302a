/*
 * Reads and writes crash records in the crash table through the shared CacheDBHelper. addCrashData
 * inserts one row per non-empty string. getCrashData returns every stored record and then empties
 * the table, so each record is handed out once.
 */
package com.meituan.android.common.performance.serialize;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * crash提取数据的数据访问对象
 */

class CrashDao {

    /**
     * Taken when the class first loads, so PerformanceManager must already hold a context by then.
     */
    private static CacheDBHelper mDB = CacheDBHelper.getInstance();


    /**
     * 从数据库删除所有crash记录
     */
    public static boolean deleteCrashData() {
        // A null where clause removes every row in the crash table.
        mDB.delete(CacheDBHelper.CRASH_TABLE_NAME, null, null);
        return true;
    }


    /**
     * 从数据库获取所有crash记录
     */
    public static List<String> getCrashData () {

        String sqlRequest = "SELECT " + CacheDBHelper.CRASH_CONTENT
                + " FROM " + CacheDBHelper.CRASH_TABLE_NAME;

        Cursor cursor = mDB.query(sqlRequest);
        List<String> cacheList = new ArrayList();

        // A null cursor yields an empty list, but the table is still cleared afterwards.
        if (cursor != null) {

            while(cursor.moveToNext()) {
                String recordString = cursor.getString(0);
                cacheList.add(recordString);
            }
            cursor.close();
        }
        //从数据库中删除所有crash相关数据
        deleteCrashData();

        return cacheList;

    }


    /**
     * 向数据库中插入crash数据
     */
    public static boolean addCrashData(String newCrashData) {

        // Records add up until getCrashData reads them, one row per call.
        if (newCrashData == null || newCrashData.length() == 0) {
            return false;
        }

        ContentValues value = new ContentValues();
        value.put(CacheDBHelper.CRASH_CONTENT, newCrashData);
        mDB.insert(CacheDBHelper.CRASH_TABLE_NAME, value);
        return true;

    }

}
