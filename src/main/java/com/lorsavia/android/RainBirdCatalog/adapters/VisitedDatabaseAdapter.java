package com.lorsavia.android.RainBirdCatalog.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Keeps the visited feed articles and the saved (bookmarked) articles in visited.db. Each method
 * reopens the database if it is closed, so calls after close() still work.
 */
public class VisitedDatabaseAdapter {
    public static final String CMS_ID_COLUMN = "cms_id";

    public static final String ARTICLE_ID_COLUMN = "article_id";

    public static final String IMAGE_URL_COLUMN = "image_url";

    public static final String FIRST_PAGE_COLUMN = "first_page";

    public static final String TITLE_COLUMN = "title";

    public static final String DOC_SHORT_TITLE_COLUMN = "doc_short_title";

    public static final String TEASER_COLUMN = "teaser";

    public static final String DOCUMENT_ID_COLUMN = "document_id";

    private static final String LOG_TAG = "VisitedDatabaseAdapter";

    private static final String DB_NAME = "visited.db";

    private static final int DB_VERSION = 1;

    private static final String VISITED_TABLE = "visited";

    private static final String SAVED_TABLE = "saved_articles";

    private static final String CREATE_VISITED_SQL = "create table " + VISITED_TABLE + "( "
            + CMS_ID_COLUMN + " text primary key );";

    private static final String CREATE_SAVED_SQL = "create table " + SAVED_TABLE + "( "
            + BaseColumns._ID + " integer primary key autoincrement, "
            + ARTICLE_ID_COLUMN + " text unique, "
            + IMAGE_URL_COLUMN + " text, "
            + FIRST_PAGE_COLUMN + " integer, "
            + TITLE_COLUMN + " text, "
            + DOC_SHORT_TITLE_COLUMN + " text, "
            + TEASER_COLUMN + " text, "
            + DOCUMENT_ID_COLUMN + " integer );";

    // column list of the saved articles
    public static final String[] SAVED_COLUMNS = { BaseColumns._ID,
        ARTICLE_ID_COLUMN,
        IMAGE_URL_COLUMN,
        FIRST_PAGE_COLUMN,
        TITLE_COLUMN,
        DOC_SHORT_TITLE_COLUMN,
        TEASER_COLUMN,
        DOCUMENT_ID_COLUMN
    };

    private SQLiteDatabase database;

    private VisitedDatabaseHelper dbHelper;

    public VisitedDatabaseAdapter(Context ctx) {
        dbHelper = new VisitedDatabaseHelper(ctx);
    }

    public VisitedDatabaseAdapter open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Called when the owning screen is destroyed.
     */
    public void release() {
        close();
        database = null;
    }

    /**
     * Marks the article visited; a visited article keeps its one row.
     */
    public synchronized long insertVisited(String cmsId) {
        if (database == null || !database.isOpen())
            open();

        ContentValues values = new ContentValues();
        values.put(CMS_ID_COLUMN, cmsId);
        return database.insertWithOnConflict(VISITED_TABLE, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The returned cursor is already on its first row (column 0 is the cms id), and the caller
     * must close it. No row means the article was not visited.
     */
    public synchronized Cursor getVisited(String cmsId) {
        if (database == null || !database.isOpen())
            open();

        Cursor c = database.query(VISITED_TABLE, new String[] { CMS_ID_COLUMN }, CMS_ID_COLUMN
                + "=?", new String[] { cmsId }, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns the new row id, or -1 when the article is already saved.
     */
    public synchronized long insertSavedArticle(String articleId, String imageUrl,
            int firstPageNumber, String title, String docShortTitle, String teaser, int documentId) {
        Log.d(LOG_TAG, "insertSavedArticle " + articleId);

        if (database == null || !database.isOpen())
            open();

        Cursor c = database.query(SAVED_TABLE, new String[] { BaseColumns._ID }, ARTICLE_ID_COLUMN
                + "=?", new String[] { articleId }, null, null, null);
        boolean saved = c.getCount() > 0;
        c.close();
        if (saved) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(ARTICLE_ID_COLUMN, articleId);
        values.put(IMAGE_URL_COLUMN, imageUrl);
        values.put(FIRST_PAGE_COLUMN, firstPageNumber);
        values.put(TITLE_COLUMN, title);
        values.put(DOC_SHORT_TITLE_COLUMN, docShortTitle);
        values.put(TEASER_COLUMN, teaser);
        values.put(DOCUMENT_ID_COLUMN, documentId);
        return database.insert(SAVED_TABLE, null, values);
    }

    /**
     * All saved articles in the order they were saved; the caller must close the cursor.
     */
    public synchronized Cursor querySavedArticles() {
        if (database == null || !database.isOpen())
            open();

        return database.query(SAVED_TABLE, SAVED_COLUMNS, null, null, null, null,
                BaseColumns._ID);
    }

    /**
     * Creates a helper for managing the visited database
     */
    private static class VisitedDatabaseHelper extends SQLiteOpenHelper {

        VisitedDatabaseHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "Creating database: " + DB_NAME);
            db.execSQL(CREATE_VISITED_SQL);
            db.execSQL(CREATE_SAVED_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
