/*
 * Keeps statistics log strings in a single SQLite table so that they outlive the process. cacheLog
 * adds one row, getCachedLogs returns all rows in insertion order, and removeCachedLogs empties
 * the table. The three methods synchronize on this manager, and each one catches and logs any
 * database error instead of throwing it.
 */
package com.dianping.base.push.pushservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 统计日志的本地缓存：上报失败的日志存入 SQLite，下次上报时一并发送，发送成功后清除。
 */
public class StatisticsDBManager {

    private static final String TAG = StatisticsDBManager.class.getSimpleName();

    private static final String DB_NAME = "dppush_statistics.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_LOGS = "logs";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_LOG = "log";

    private final DBHelper mHelper;

    public StatisticsDBManager(Context context) {
        mHelper = new DBHelper(context);
    }

    public synchronized ArrayList<String> getCachedLogs() {
        ArrayList<String> logs = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            // Sorting by the autoincrement _id returns logs in the order they were cached. On an
            // error, the list holds whatever rows were read before it, which may be none.
            cursor = db.query(TABLE_LOGS, new String[] { COLUMN_LOG }, null,
                    null, null, null, COLUMN_ID + " ASC");
            while (cursor.moveToNext()) {
                logs.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }

    public synchronized void cacheLog(String log) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOG, log);
            mHelper.getWritableDatabase().insert(TABLE_LOGS, null, values);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public synchronized void removeCachedLogs() {
        try {
            // A null where clause deletes every row, including any cached after the last
            // getCachedLogs call.
            mHelper.getWritableDatabase().delete(TABLE_LOGS, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_LOGS + " (" + COLUMN_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_LOG
                    + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table with all its cached logs and recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
            onCreate(db);
        }
    }
}
