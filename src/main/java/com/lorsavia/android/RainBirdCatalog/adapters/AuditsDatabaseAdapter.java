/*
 * Records document access audits in one SQLite table, one row per access, holding the document
 * key, an offline flag stored as the text "1" or "0", and an access-time string. Every query and
 * write first reopens the database through the shared helper when it is missing or closed, so
 * callers may skip open() and may call close() between uses. Query methods return cursors already
 * moved to their first row, and the caller must close them. getRecentDocumentAudits builds a
 * cutoff from the application's access timeout and matches rows by comparing access times as text,
 * while cleanupData prunes repeated online rows.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AuditsDatabaseAdapter {
    public static final String DOC_COLUMN = "doc";

    public static final String ACCESS_TIME_COLUMN = "accessTime";

    private static final String LOG_TAG = "AuditsDatabaseAdapter";

    private static final String DB_NAME = "audits.db";

    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "audits_table";

    private static final String OFFLINE_COLUMN = "offline";

    /**
     * Rows get an autoincrement _id, and the other three columns are text, so the offline flag and
     * timestamps are compared as strings.
     */
    private static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME
            + "( " + BaseColumns._ID + " integer primary key autoincrement, " + DOC_COLUMN + " text,"
            + OFFLINE_COLUMN + " text,"
            + ACCESS_TIME_COLUMN + " text );";

    /**
     * Appended to a day-only cutoff so that every access on that day sorts at or before the cutoff
     * and fails the '>' test.
     */
    private static final String END_OF_DAY_SUFFIX = " 23:59:59";

    // column list
    public static final String[] COLUMNS = { BaseColumns._ID,
        DOC_COLUMN,
        OFFLINE_COLUMN,
        ACCESS_TIME_COLUMN
    };

    /**
     * Null until open() runs; each method checks it and reopens when it is null or closed.
     */
    private SQLiteDatabase database;

    private AuditsDatabaseHelper dbHelper;

    private final Context context;

    /**
     * These layouts must match how accessTime values are stored for the text comparison in
     * getRecentDocumentAudits to order correctly.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public AuditsDatabaseAdapter(Context ctx) {
        this.context = ctx;
        // All adapters share one helper, so close() here closes the connection for every adapter
        // using it, and the next call on any of them reopens it.
        dbHelper = AuditsDatabaseHelper.getInstance(context);
    }

    /**
     * Returns this so that construction and opening can be chained.
     */
    public AuditsDatabaseAdapter open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the new row id, or -1 as SQLiteDatabase.insert does when the insert fails.
     */
    public synchronized long insertAudit(String document, String accessTime, boolean isOffline) {
        Log.d(LOG_TAG, "insertAudit");

        if (database == null || !database.isOpen())
            open();

        ContentValues initialValues = new ContentValues();
        initialValues.put(DOC_COLUMN, document);
        // The flag is stored as text, so every query must compare against these same "1" and "0"
        // strings.
        initialValues.put(OFFLINE_COLUMN, isOffline ? "1" : "0");
        initialValues.put(ACCESS_TIME_COLUMN, accessTime);

        return database.insert(TABLE_NAME, null, initialValues);
    }

    /**
     * Returns the _id of the first row the query yields for this document and flag, or -1 when no
     * row matches.
     */
    public synchronized long lookupRowId(String document, boolean isOffline) {
        Log.d(LOG_TAG, "lookupRowId");

        if (database == null || !database.isOpen())
            open();

        long result = -1L;
        Cursor c = database.rawQuery("select * from " + TABLE_NAME + " where " + OFFLINE_COLUMN
                + "=? and " + DOC_COLUMN + "=?", new String[] { isOffline ? "1" : "0", document });
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            result = c.getLong(c.getColumnIndex(BaseColumns._ID));
        }
        c.close();
        return result;
    }

    /**
     * Returns all rows with the cursor moved to the first row; the caller must close it.
     */
    public synchronized Cursor queryAll() {

        if (database == null || !database.isOpen())
            open();

        Cursor c = database.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public synchronized Cursor queryByOffline(boolean isOffline) {
        if (database == null || !database.isOpen())
            open();

        // The flag can only be one of two literals here, so it is concatenated into the SQL rather
        // than bound as an argument.
        Cursor c = database.rawQuery(
                "select * from " + TABLE_NAME
                + " where " + OFFLINE_COLUMN + "=" + (isOffline ? "1" : "0"), null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    public synchronized Cursor queryById(long rowId) {
        if (database == null || !database.isOpen())
            open();

        Cursor c = database.rawQuery("select * from " + TABLE_NAME + " where " + BaseColumns._ID
                + " = ?", new String[] { rowId + "" });
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    public synchronized void updateAccessTime(long rowId, String accessTime) {
        Log.d(LOG_TAG, "updateAccessTime " + rowId);

        if (database == null || !database.isOpen())
            open();
        Log.d(LOG_TAG, "updating time stamp");
        ContentValues updateValues = new ContentValues();
        updateValues.put(ACCESS_TIME_COLUMN, accessTime);
        // The row is chosen by its numeric id written into the where clause; an id that does not
        // exist updates zero rows.
        int rowsAffected = database.update(TABLE_NAME, updateValues, BaseColumns._ID + "=" + rowId,
                null);

        Log.d(LOG_TAG, "Update rows: " + rowsAffected);
    }

    /**
     * A missing row or a null flag both yield false, and any stored value other than "0" counts as
     * offline.
     */
    public synchronized boolean isOfflineRecord(long rowId) {
        Log.d(LOG_TAG, "isOfflineRecord " + rowId);

        if (database == null || !database.isOpen())
            open();

        Cursor c = database.rawQuery("select * from " + TABLE_NAME + " where " + BaseColumns._ID
                + " = ?", new String[] { rowId + "" });
        boolean offline = false;
        if (c != null && c.moveToFirst()) {
            String off = c.getString(c.getColumnIndex(OFFLINE_COLUMN));
            offline = off == null ? false : !off.equals("0");
            c.close();
        } else if (c != null) {
            c.close();
        }

        return offline;
    }

    public synchronized Cursor queryOfflineAudits() {
        return queryByOffline(true);
    }

    public synchronized Cursor queryOnlineAudits() {
        return queryByOffline(false);
    }

    public synchronized Cursor getRecentDocumentAudits(String document, boolean isOffline) {
        Log.d(LOG_TAG, "getRecentDocumentAudits " + document + " isOffline: " + isOffline);

        // Get content-specific timeout setting from the application
        // and compute the timeout date we want for this document
        Calendar cutoff = Calendar.getInstance();
        // A negative timeout counts seconds back from now, and zero or more counts days. For
        // example -300 gives a cutoff five minutes ago, while 7 gives the date seven days ago at
        // 23:59:59, so only accesses after that whole day remain.
        Integer bpaAccessTimeout = ((LorsaviaApplication) context.getApplicationContext()).getBpaAccessTimeout();
        String timeout = null;
        if (bpaAccessTimeout.intValue() < 0) {
            cutoff.add(Calendar.SECOND, bpaAccessTimeout.intValue());
            timeout = dateTimeFormat.format(cutoff.getTime());
        }
        else {
            cutoff.add(Calendar.DAY_OF_MONTH, -bpaAccessTimeout.intValue());
            timeout = dateFormat.format(cutoff.getTime()) + END_OF_DAY_SUFFIX;
        }
        Log.d(LOG_TAG, "bpaAccessTimeout: " + bpaAccessTimeout + " timeoutDate: " + timeout);

        if (database == null || !database.isOpen())
            open();

        // Access times are compared as text, which orders them correctly only if stored values use
        // the same zero-padded yyyy-MM-dd HH:mm:ss layout.
        Cursor c = database.rawQuery(
                "select *"
                + " from " + TABLE_NAME
                + " where " + DOC_COLUMN + " = ?"
                + " and " + OFFLINE_COLUMN + "=?"
                + " and " + ACCESS_TIME_COLUMN + " > ?",
                new String[] { document, isOffline ? "1" : "0", timeout });

        if (c != null) {
            Log.d(LOG_TAG, "Returning recentDocumentAudits: " + c.getCount());
            c.moveToFirst();
        }
        else {
            Log.d(LOG_TAG, "No recentDocumentAudits found");
        }

        return c;
    }

    /**
     * Runs the recent-audit query and closes its cursor on every path, reporting only whether any
     * row matched.
     */
    public synchronized boolean hasRecentDocumentAudits(String document, boolean isOffline) {
        boolean hasRecordAudits = false;
        Cursor c = getRecentDocumentAudits(document, isOffline);
        if (c != null && !c.isClosed() && c.getCount() > 0) {
            Log.d(LOG_TAG, "hasRecentDocumentAudits: " + c.getCount());
            hasRecordAudits = true;
            c.close();
        }
        else {
            Log.d(LOG_TAG, "NO recentDocumentAudits");
            if (c != null) {
                c.close();
            }
        }

        return hasRecordAudits;
    }

    public synchronized void deleteAudit(long rowId) {
        Log.d(LOG_TAG, "deleteAudit " + rowId);

        if (database == null || !database.isOpen())
            open();

        database.delete(TABLE_NAME, BaseColumns._ID + "=" + rowId, null);
    }

    /**
     * Deletes online audit records that duplicate the doc of an earlier
     * online audit record.
     */
    public void cleanupData() {
        Log.d(LOG_TAG, "cleanupData ");

        Cursor onlineAuditsRecord = queryOnlineAudits();

        // Maintain a list of String doc ids as we loop over all online
        // audits to avoid duplicates
        if (!onlineAuditsRecord.isClosed()) {
            // Online rows are walked in the order the query returns them; the first row seen for
            // each doc is kept and later ones are deleted. For rows (3,"A"), (5,"B"), (8,"A") only
            // row 8 is removed.
            Set<String> nonDupeList = new HashSet<String>();
            int docIndex = onlineAuditsRecord.getColumnIndex(DOC_COLUMN);
            int rowIndex = onlineAuditsRecord.getColumnIndex(BaseColumns._ID);
            String doc;
            long rowId;

            Log.d(LOG_TAG, " Looping over online audits found in db");
            while (!onlineAuditsRecord.isAfterLast()) {
                doc = onlineAuditsRecord.getString(docIndex);
                rowId = onlineAuditsRecord.getLong(rowIndex);
                if (nonDupeList.contains(doc)) {
                    Log.w(LOG_TAG, "Duplicate entry for " + doc + " Deleting row_id " + rowId);
                    deleteAudit(rowId);
                }
                else {
                    nonDupeList.add(doc);
                }
                onlineAuditsRecord.moveToNext();
            }
            onlineAuditsRecord.close();
        }
    }

    /**
     * Creates a helper for managing the audits database
     */
    private static class AuditsDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Built with the context of the first caller and reused afterwards; contexts passed later
         * are ignored.
         */
        private static AuditsDatabaseHelper instance = null;

        public static AuditsDatabaseHelper getInstance(Context ctx) {
            if (instance == null) {
                instance = new AuditsDatabaseHelper(ctx);
            }
            return instance;
        }

        private AuditsDatabaseHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs once when the database file is first created; a failure to create the table is only
         * logged.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            try {
                Log.d(LOG_TAG, "Creating database: " + CREATE_TABLE_SQL);
                db.execSQL(CREATE_TABLE_SQL);
            } catch (SQLException ex) {
                Log.d(LOG_TAG, ex.getMessage());
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
