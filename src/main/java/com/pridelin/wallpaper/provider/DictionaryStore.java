package com.pridelin.wallpaper.provider;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Queries the dictionary words stored in an SQLite fts3 virtual table, either by row id or
 * by a full-text prefix match on the word column.
 * <p>
 * <strong>Note:</strong> Full-text search is only available for virtual table. The
 * {@code MATCH} operator is used in the WHERE clause to do full-text searching.
 * </p>
 */
public class DictionaryStore {

    // Table name
    private static final String TABLE_NAME = "FTSdictionary";

    /**
     * SQLiteQueryBuilder rewrites each requested column through this map, so only keys listed here
     * can be asked for. A null projection returns every mapped column.
     */
    private static final HashMap<String, String> PROJECTION_MAP = buildProjectionMap();

    private final DictionaryOpenHelper helper;

    public DictionaryStore(Context context) {
        // The database is not opened here; the first getReadableDatabase() call in a query creates
        // or opens it.
        helper = new DictionaryOpenHelper(context);
    }

    /**
     * Creates {@link HashMap} mapping column names to the columns and
     * aliases to provide for suggests.
     * @return HashMap that maps column names to actual columns
     */
    private static HashMap<String, String> buildProjectionMap() {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_TEXT_2);
        // This value becomes the key into the database
        map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
        // Both suggestion ids are aliases of the fts rowid, so each suggestion carries the same
        // key that queryByRowId accepts.
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    public Cursor queryByRowId(String rowId, String[] projection) {
        // The row id is bound as an argument rather than concatenated into the selection.
        return queryDictionary("rowid = ?", new String[]{rowId}, projection);
    }

    public Cursor queryByText(String text, String[] projection) {
        // The trailing "*" turns the text into an fts3 prefix match, so "app" is sent as "app*"
        // and also matches "apple".
        return queryDictionary(SearchManager.SUGGEST_COLUMN_TEXT_1 + " MATCH ?", new String[]{text + "*"}, projection);
    }
    /**
     * Perform a query against the database
     * @param selection  Text selection to use
     * @param selectionArgs How to replace the ? in the text selection
     * @param proj Columns to return for each row
     * @return A Cursor over all rows found, or null if there are none.
     */
    private Cursor queryDictionary(
            String selection,
            String[] selectionArgs,
            String[] proj) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(PROJECTION_MAP);
        // No sort order is given, so rows come back in whatever order the fts3 table yields.
        c = qb.query(helper.getReadableDatabase(), proj, selection, selectionArgs, null, null, null);
        if (c != null) {
            // An empty result is closed and reported as null, so callers test for null rather than
            // getCount(). A non-null cursor is owned by the caller, who must close it.
            if(!c.moveToFirst()) {
                c.close();
                c = null;
            }
        }


        return c;
    }

    /**
     * SQLite FTS3 database helper class. SQLiteOpenHelper creates the database
     * the first time it is referenced and performs upgrades when the version number changes.
     */
    private static class DictionaryOpenHelper extends SQLiteOpenHelper {

        // Defines the database name
        private static final String DATABASE_NAME = "dictionary";

        // Keeps a reference to the app context
        private final Context context;

        // Keeps a reference to the database when it is created
        private SQLiteDatabase database;

        /**
         * Instantiates a new DictionaryOpenHelper
         * @param context The application context
         */
        DictionaryOpenHelper(Context context) {
            // Calls the super constructor, requesting the default cursor factory
              super(context, DATABASE_NAME, null, 2);
              this.context = context;
        }

        /**
         * Creates the fts3 virtual table.
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            this.database = db;
            // fts3 columns are untyped and the table has no declared key, which is why the
            // projection map exposes the hidden rowid.
            this.database.execSQL("CREATE VIRTUAL TABLE " +
                    TABLE_NAME + " USING fts3 (" +
                    SearchManager.SUGGEST_COLUMN_TEXT_1 + ", " +
                    SearchManager.SUGGEST_COLUMN_TEXT_2 + ");");
        }

        /**
         * Handles upgrades by dropping the table and calling onCreate() again.
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising the version passed to the super constructor runs this, discarding every
            // stored word. onCreate then leaves an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

}
