/*
 * Singleton wrapper around a SQLite database that holds two crash tables, one of crash records and
 * one of keyed content rows. Every read and write runs under one static lock, and the write
 * helpers catch exceptions and return -1. Queries cancel any pending close, while close()
 * schedules the open helper to close three seconds later on the main looper. A burst of queries
 * followed by a final close therefore shares one open connection. The context comes from
 * PerformanceManager.getContext() the first time getInstance runs.
 */
package com.meituan.android.common.performance.serialize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.meituan.android.common.performance.PerformanceManager;

class CacheDBHelper {

    private final static String TAG = "CacheDBHelper";

    private static final String DB_NAME = "performance_cache.db";
    private static final int DB_VERSION = 1;
    /**
     * Milliseconds that close() waits before closing the helper, e.g. close at time t followed by
     * a query before t+3000 cancels the close.
     */
    private static final long CLOSE_DELAY_TIME = 3000;

    private SQLiteOpenHelper mOpenHelper;
    /**
     * Set true by cancelClose and false by close; the delayed close runnable skips closing while
     * it is true.
     */
    private boolean mCloseHasCancel;
    /**
     * Bound to the main looper, so the delayed close runs on the main thread.
     */
    private Handler mHandler;

    public final static String CRASH_ID = "id";
    public final static String CRASH_CONTENT  = "content";
    public final static String CRASH_TABLE_NAME = "tb_crash";
    /**
     * One row per crash record: an autoincrement id and its text content.
     */
    private final static String CRASH_TABLE_CREATE_SENTENCE = "CREATE TABLE IF NOT EXISTS "
            + CRASH_TABLE_NAME
            + " ("
            + CRASH_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CRASH_CONTENT + " TEXT"
            + ")";

    public final static String CRASH_DATA_CONTENTS_ID = "id";
    public final static String CRASH_DATA_CONTENTS_KEY = "key";
    public final static String CRASH_DATA_CONTENTS_CONTENT  = "content";
    public final static String CRASH_DATA_CONTENTS_TABLE_NAME = "tb_crash_data_contents";
    /**
     * Each row pairs a key with one content string; several rows may share the same key.
     */
    private final static String CRASH_DATA_CONTENTS_TABLE_CREATE_SENTENCE = "CREATE TABLE IF NOT EXISTS "
            + CRASH_DATA_CONTENTS_TABLE_NAME
            + " ("
            + CRASH_DATA_CONTENTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CRASH_DATA_CONTENTS_KEY + " TEXT, "
            + CRASH_DATA_CONTENTS_CONTENT + " TEXT"
            + ")";


    private static volatile CacheDBHelper mInstance = null;

    public static CacheDBHelper getInstance() {
        if (mInstance == null) {
            synchronized(CacheDBHelper.class) {
                if (mInstance == null) {
                    mInstance = new CacheDBHelper(PerformanceManager.getContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Only drops the singleton reference, so the next getInstance creates a new helper; the old
     * helper and any close it has pending are not touched.
     */
    public static void release() {
        mInstance = null;
    }

    private static Object mDBLock = new Object();


    private CacheDBHelper(Context context) {
        // The handler and open helper are created here, but the database file is opened only on
        // the first get*Database call.
        mHandler = new Handler(context.getMainLooper());

        mOpenHelper = new SQLiteOpenHelper(context,//
                DB_NAME, //
                null, //
                DB_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase database) {
                CacheDBHelper.this.onCreate(database);
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // Both statements use IF NOT EXISTS, so rerunning onCreate on upgrade only adds
                // missing tables and keeps existing rows.
                if (newVersion > oldVersion) {
                    CacheDBHelper.this.onCreate(database);
                }
            }
        };
    }

    private void onCreate(SQLiteDatabase database) {
        database.execSQL(CRASH_DATA_CONTENTS_TABLE_CREATE_SENTENCE);
        database.execSQL(CRASH_TABLE_CREATE_SENTENCE);
    }

    /**
     * Runs the SQL as given with no bind arguments and returns null when no database is available;
     * the caller owns the returned cursor and closes it.
     */
    public Cursor query(final String sql) {
        synchronized (mDBLock) {
            // Cancelling before opening keeps a pending delayed close from closing the database
            // under the cursor being returned.
            cancelClose();
            Cursor cursor = null;
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            if (db != null) {
                cursor = db.rawQuery(sql, null);
            }
            return cursor;
        }
    }

    /**
     * 调用系统的query方法查询
     */
    public Cursor query(final String table, String[] columns, String selection,  //
                        String[] selectionArgs, String groupBy, String having,  //
                        String orderBy) {
        synchronized (mDBLock) {
            cancelClose();
            Cursor cursor = null;
            // Opens for writing even though it only reads; as in the raw-SQL query, exceptions
            // from opening or querying are not caught here.
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            if (db != null) {
                cursor = db.query(table, columns, selection, //
                        selectionArgs, groupBy, having, orderBy);
            }
            return cursor;
        }
    }

    /**
     * 调用系统的insert接口
     */
    public long insert(final String table, ContentValues values) {
        synchronized (mDBLock) {
            // Stays -1 when no database is returned or the insert throws, the same value
            // SQLiteDatabase.insert gives on its own failure.
            long id = -1;
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                if (db != null) {
                    id = db.insert(table, null, values);
                }
            } catch (Exception exception) {
            }
            return id;
        }
    }

    /**
     * 调用系统的delete方法来删除
     */
    public int delete(final String table, String whereClause, String[] whereArgs) {
        synchronized (mDBLock) {
            // -1 marks a failure, since a successful delete returns a row count of zero or more.
            int count = -1;
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                if (db != null) {
                    count = db.delete(table, whereClause, whereArgs);
                }
            } catch (Exception exception) {
            }
            return count;
        }
    }

    /**
     * 调用系统的update方法来更新
     */
    public int update(final String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        synchronized (mDBLock) {
            int count = -1;
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                if (db != null) {
                    count = db.update(table, values, whereClause, whereArgs);
                }
            } catch (Exception exception) {
            }
            return count;
        }
    }

    /**
     * 删除表
     */
    public int deleteTable(final String table) {
        synchronized (mDBLock) {
            int count = -1;
            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                if (db != null) {
                    // A null where clause deletes every row but keeps the table itself.
                    count = db.delete(table, null, null);
                }
            } catch (Exception exception) {
            }
            return count;
        }
    }

    /**
     * 关闭数据库存
     */
    public synchronized void close() {
        // Reposting restarts the three-second wait, e.g. two close calls one second apart close
        // the helper three seconds after the second call.
        mCloseHasCancel = false;
        mHandler.removeCallbacks(mCloseDatabaseRunnable);
        mHandler.postDelayed(mCloseDatabaseRunnable, CLOSE_DELAY_TIME);
    }

    /**
     * 取消延迟关闭数据库
     */
    private synchronized void cancelClose() {
        mCloseHasCancel = true;
        mHandler.removeCallbacks(mCloseDatabaseRunnable);
    }

    private Runnable mCloseDatabaseRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mDBLock) {
                // A query after close() sets the flag, so this close is skipped until close() is
                // called again. Read under mDBLock, where queries set it, so that a query that
                // has just returned its cursor is seen.
                if (mCloseHasCancel) {
                    return;
                }
                mOpenHelper.close();
            }
        }
    };

}
