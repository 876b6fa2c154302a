/*
 * Stores and reads keyed content strings in the crash contents table through the shared
 * CacheDBHelper. addContentData writes one row per list entry under the same key. getContentForKey
 * reads the rows for one key and leaves them in place, while getContent reads all rows and then
 * deletes the whole table.
 */
package com.meituan.android.common.performance.serialize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * crash提取数据的数据访问对象
 */

class CrashDataContentDao {

    /**
     * Fetched at class load, which needs PerformanceManager's context to be set already.
     */
    private static CacheDBHelper mDB = CacheDBHelper.getInstance();

    /**
     * 向数据库中插入crash数据
     */
    public static boolean addContentData(String key, List<String> newContent) {
        // An empty key or empty list writes nothing and returns false; otherwise true is returned
        // whatever each insert gave back.
        if (key == null || key.length() == 0
                || newContent == null || newContent.size() == 0) {
            return false;
        }


        // Each string becomes its own row, e.g. key k with strings a, b and c gives the three rows
        // k/a, k/b and k/c.
        for (int i = 0; i< newContent.size(); i++) {
            String tempStr = newContent.get(i);
            ContentValues value = new ContentValues();
            value.put(CacheDBHelper.CRASH_DATA_CONTENTS_KEY, key);
            value.put(CacheDBHelper.CRASH_DATA_CONTENTS_CONTENT, tempStr);

            mDB.insert(CacheDBHelper.CRASH_DATA_CONTENTS_TABLE_NAME, value);
        }
        return true;

    }


    /**
     * 通过给定的key从数据库取出crash数据
     */
    public static List<String> getContentForKey (String key) {

        // A null or empty key returns null rather than an empty list.
        List<String> cacheList = null;

        if (key == null || key.length() == 0) {
            return cacheList;
        }

        String sqlRequest = "SELECT " + CacheDBHelper.CRASH_DATA_CONTENTS_CONTENT
                + " FROM " + CacheDBHelper.CRASH_DATA_CONTENTS_TABLE_NAME
                + " where " + CacheDBHelper.CRASH_DATA_CONTENTS_KEY + "=" + DatabaseUtils.sqlEscapeString(key);


        Cursor cursor = mDB.query(sqlRequest);
        cacheList = new ArrayList();

        // A null cursor gives an empty list, unlike the null returned for a missing key.
        if (cursor != null) {

            while(cursor.moveToNext()) {
                String recordString = cursor.getString(0);
                cacheList.add(recordString);
            }
            cursor.close();
        }

        return cacheList;

    }


    /**
     * 提取临时存储过的所有crash数据
     */
    public static List<String> getContent () {

        String sqlRequest = "SELECT " + CacheDBHelper.CRASH_DATA_CONTENTS_CONTENT
                + " FROM " + CacheDBHelper.CRASH_DATA_CONTENTS_TABLE_NAME;

        Cursor cursor = mDB.query(sqlRequest);
        List<String> cacheList = new ArrayList();

        // Rows are read before the delete, so a failed query still clears the table and returns an
        // empty list.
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
     * 从数据库删除所有crash记录
     */
    private static boolean deleteCrashData() {
        // Clears only the contents table; crash records are cleared by their own DAO.
        mDB.delete(CacheDBHelper.CRASH_DATA_CONTENTS_TABLE_NAME, null, null);
        return true;
    }


}
