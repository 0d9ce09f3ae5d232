/*
 * Stores outbound transfer records in an SQLite database with two tables: one row per file path
 * and one row per receiver, tied to their transfer by a shared outbound_id. Callers must call
 * open() before any other method, and close() only after open(). insertOutbound() writes the rows
 * for one transfer. The query methods read them back as cursors filtered by outbound_id. The
 * delete methods remove single rows by _id, and clearDbTable() empties both tables by recreating
 * them.
 */
package com.samsung.android.app.FileShareClient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Iterator;

public class DbAdapter {

    private static final String      TAGClass                    = "DbAdapter";

    /**
     * The database file holds both tables; DatabaseHelper creates it on first use.
     */
    private static final String      DATABASE_NAME               = "outbound_transfer.db";
    private static final String      DATABASE_TABLE_1            = "filelist_tbl";
    private static final String      DATABASE_TABLE_2            = "receiver_tbl";

    /**
     * An autoincrement primary key in both tables, and the only column the delete methods match
     * on.
     */
    public static final String       KEY_ROWID                   = "_id";
    /**
     * The same value goes into every row of both tables for one Outbound, so filtering on it
     * returns that transfer's files or receivers.
     */
    public static final String       KEY_OUTBOUND_ID             = "outbound_id";
    public static final String       KEY_FILE_PATH               = "file_path";
    public static final String       KEY_DEVICE_NAME             = "device_name";
    public static final String       KEY_RECEIVER_STATUS         = "receiver_status";
    public static final String       KEY_TOTAL_COUNT             = "total_count";
    public static final String       KEY_CURRENT_COUNT           = "current_count";

    /**
     * Raising this number makes onUpgrade run, which drops both tables and all their rows.
     */
    private static final int         DATABASE_VERSION            = 1;

    /**
     * A file_path value of null breaks the not-null constraint, and SQLiteDatabase.insert then
     * returns -1 instead of adding the row.
     */
    private static final String      DATABASE_CREATE_1           = "CREATE TABLE " + DATABASE_TABLE_1 + " ("
                                                                         + KEY_ROWID
                                                                         + " integer primary key autoincrement,"
                                                                         + KEY_OUTBOUND_ID + " integer,"
                                                                         + KEY_FILE_PATH + " text not null);";

    /**
     * Holds per-receiver progress: a status code plus total and current counts.
     */
    private static final String      DATABASE_CREATE_2           = "CREATE TABLE " + DATABASE_TABLE_2 + " ("
                                                                         + KEY_ROWID
                                                                         + " integer primary key autoincrement,"
                                                                         + KEY_OUTBOUND_ID + " integer,"
                                                                         + KEY_DEVICE_NAME + " text not null,"
                                                                         + KEY_RECEIVER_STATUS + " integer,"
                                                                         + KEY_TOTAL_COUNT + " integer,"
                                                                         + KEY_CURRENT_COUNT + " integer);";

    private Context                  mContext                    = null;
    private DatabaseHelper           mDbHelper                   = null;
    /**
     * Stays null until open() succeeds, so every data method needs open() to have run first.
     */
    private SQLiteDatabase           mDb                         = null;

    /**
     * Creates the file list and receiver tables, recreating them on upgrade
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opening is lazy: the file and tables are made only when getWritableDatabase() is first
         * called.
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DLog.d(TAGClass, "onCreate", "");
            db.execSQL(DATABASE_CREATE_1);
            db.execSQL(DATABASE_CREATE_2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_2);
            onCreate(db);
        }
    }

    public DbAdapter(Context context) {
        mContext = context;
    }

    /**
     * Builds a fresh helper on each call; getWritableDatabase may throw when the file cannot be
     * opened or created. Returns this so the call can be chained onto the constructor.
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
        mDb.close();
    }

    /**
     * One ContentValues is reused; clear() after each insert leaves only that row's keys. For an
     * Outbound with 2 files and 3 receivers, this writes 2 filelist rows and 3 receiver rows, all
     * with info.getId().
     */
    public void insertOutbound(Outbound info) {

        ContentValues initialValues = new ContentValues();
        Iterator<File> file = info.getFileArrayList().iterator();
        while (file.hasNext()) {
            File f = file.next();
            initialValues.put(KEY_OUTBOUND_ID, info.getId());
            initialValues.put(KEY_FILE_PATH, f.getAbsolutePath());
            mDb.insert(DATABASE_TABLE_1, null, initialValues);
            initialValues.clear();
        }

        Iterator<Receiver> receiver = info.getReceiverList().iterator();
        while (receiver.hasNext()) {
            Receiver rcv = receiver.next();
            initialValues.put(KEY_OUTBOUND_ID, info.getId());
            initialValues.put(KEY_DEVICE_NAME, rcv.getDeviceName());
            initialValues.put(KEY_RECEIVER_STATUS, rcv.getStatus());
            initialValues.put(KEY_TOTAL_COUNT, rcv.getTotalCount());
            initialValues.put(KEY_CURRENT_COUNT, rcv.getCurrentCount());
            mDb.insert(DATABASE_TABLE_2, null, initialValues);
            initialValues.clear();
        }
    }

    /**
     * rowId is the _id of a single row, not an outbound_id. delete returns the number of rows
     * removed, so the result is true only if such a row existed.
     */
    public boolean deleteFilelistInfo(long rowId) {
        return mDb.delete(DATABASE_TABLE_1, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteReceiverInfo(long rowId) {
        return mDb.delete(DATABASE_TABLE_2, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Has the same effect as onUpgrade, but runs on the open connection.
     */
    public void clearDbTable() {
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_2);
        mDb.execSQL(DATABASE_CREATE_1);
        mDb.execSQL(DATABASE_CREATE_2);
    }

    /**
     * Return a Cursor positioned at the first record with the given "outbound_id"
     */
    public Cursor queryFilelistInfo(int outboundId) {
        // A null column list returns every column. When nothing matches, moveToFirst returns false
        // and the cursor is empty, so callers check the count before reading and close the cursor
        // when done.
        Cursor mCursor = mDb.query(DATABASE_TABLE_1, null, KEY_OUTBOUND_ID + "=" + outboundId, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor queryReceiverInfo(int outboundId) {
        Cursor mCursor = mDb.query(DATABASE_TABLE_2, null, KEY_OUTBOUND_ID + "=" + outboundId, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

}
