/*
 * Caches wallpaper listings in six tables of one SQLite database. Three image lists, new, hot and
 * recom, share one layout and are chosen by the number in url/#: 1, 2 or 3. Search history, search
 * results and categories each have their own path. Every table has a unique index on one column,
 * so inserts using CONFLICT_REPLACE overwrite the row that has the same image_url, term or sort_id
 * instead of duplicating it. Any other number after url/ selects no table. The bare url path is
 * handled only by delete, which clears all three lists. update changes nothing, delete always
 * returns 0, and applyBatch runs its operations in one transaction.
 */
package com.pridelin.wallpaper.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

public class GitImageProvider extends ContentProvider {
	DatabaseHelper dbHelper;
	/**
	 * Categories are keyed by sort_id through index_category, so re-inserting a category with a
	 * known sort_id replaces it.
	 */
	private final String createCategoryTableSql = "create table if not exists tb_pridelin_wallpaper_category "
			+ "(sort_id integer," 
			+ "sort_name text,"
			+ "cover_pic1_url text," 
			+ "screen_type integer)";

	/**
	 * The new, hot and recom tables have identical columns, so one projection works for url/1,
	 * url/2 and url/3 alike.
	 */
	private final String createNewTableSql = "create table if not exists tb_pridelin_wallpaper_new "
			+ "(image_id integer,"
			+ "image_url text,"
			+ "thumb_url text,"
			+ "thumb_or_wallpaper integer,"
			+ "category integer," 
			+ "screen integer)";

	private final String createHotTableSql = "create table if not exists tb_pridelin_wallpaper_hot "
			+ "(image_id integer,"
			+ "image_url text,"
			+ "thumb_url text,"
			+ "thumb_or_wallpaper integer,"
			+ "category integer," 
			+ "screen integer)";

	private final String createRecomTableSql = "create table if not exists tb_pridelin_wallpaper_recom "
			+ "(image_id integer,"
			+ "image_url text," 
			+ "thumb_url text," 
			+ "thumb_or_wallpaper integer,"
			+ "category integer," 
			+ "screen integer)";

	/**
	 * Single-column table; its unique index on terms means saving a term already present replaces
	 * that row instead of adding a second one.
	 */
	private final String createSearchHistoryTableSql = "create table if not exists tb_pridelin_wallpaper_search_history "
			+ "(terms text)";

	/**
	 * The terms column ties each result row to the search that produced it, so callers can narrow
	 * results with a selection on terms.
	 */
	private final String createSearchListTableSql = "create table if not exists tb_pridelin_wallpaper_search_list "
			+ "(image_id integer,"
			+ "image_url text,"
			+ "thumb_url text,"
			+ "thumb_or_wallpaper integer," 
			+ "category integer," 
			+ "screen integer," 
			+ "terms text)";

	/**
	 * No table declares a primary key, so these unique indexes are the only source of conflicts
	 * for CONFLICT_REPLACE; without them, re-inserting the same image would add duplicate rows.
	 */
	private final String createNewIndexSql = "CREATE UNIQUE INDEX index_new ON tb_pridelin_wallpaper_new (image_url)"; 

	private final String createHotIndexSql = "CREATE UNIQUE INDEX index_hot ON tb_pridelin_wallpaper_hot (image_url)"; 

	private final String createRecomIndexSql = "CREATE UNIQUE INDEX index_recom ON tb_pridelin_wallpaper_recom (image_url)"; 

	private final String createTermsIndexSql = "CREATE UNIQUE INDEX index_terms ON tb_pridelin_wallpaper_search_history (terms)"; 

	private final String createSearchIndexSql = "CREATE UNIQUE INDEX index_search ON tb_pridelin_wallpaper_search_list (image_url)"; 

	private final String createCategoryIndexSql = "CREATE UNIQUE INDEX index_category ON tb_pridelin_wallpaper_category (sort_id)"; 

	Context context;
	private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.pridelin.wallpaper.image/url");

	static {

		// Codes: 1 bare url, 2 url plus a number, 3 bare search, 4 search plus a number, 5
		// category. "#" accepts only digits, and the number after search/ is never read, so every
		// search/N reaches the result list.
		URI_MATCHER.addURI("com.pridelin.wallpaper.image", "url", 1);
		URI_MATCHER.addURI("com.pridelin.wallpaper.image", "url/#", 2);
		URI_MATCHER.addURI("com.pridelin.wallpaper.image", "search", 3);
		URI_MATCHER.addURI("com.pridelin.wallpaper.image", "search/#", 4);
		URI_MATCHER.addURI("com.pridelin.wallpaper.image", "category", 5);
	}

	public boolean onCreate() {
		if (context == null) {
			context = this.getContext();
		}
		// Version 1 and an empty onUpgrade mean schema changes here reach only newly created
		// database files.
		dbHelper = new DatabaseHelper(getContext(), "db_pridelin_wallpaper_img",
				null, 1);
		return true;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created before the indexes that refer to them; reversing the order would
			// fail on the first index.
			db.execSQL(createNewTableSql);
			db.execSQL(createHotTableSql);
			db.execSQL(createRecomTableSql);
			db.execSQL(createSearchHistoryTableSql);
			db.execSQL(createSearchListTableSql);
			db.execSQL(createCategoryTableSql);
			db.execSQL(createNewIndexSql);
			db.execSQL(createHotIndexSql);
			db.execSQL(createRecomIndexSql);
			db.execSQL(createTermsIndexSql);
			db.execSQL(createSearchIndexSql);
			db.execSQL(createCategoryIndexSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		switch (URI_MATCHER.match(uri)) {
		// For example, url/2 reads tb_pridelin_wallpaper_hot, while url/7 matches no branch and
		// returns a null cursor.
		case 2:
			// The "#" pattern guarantees a numeric last segment, so parseId does not fail here.
			long id = ContentUris.parseId(uri);
			if (id == 1) {
				cursor = db.query("tb_pridelin_wallpaper_new", projection,
						selection, selectionArgs, null, null, null);
			} else if (id == 2) {
				cursor = db.query("tb_pridelin_wallpaper_hot", projection,
						selection, selectionArgs, null, null, null);
			} else if (id == 3) {
				cursor = db.query("tb_pridelin_wallpaper_recom", projection,
						selection, selectionArgs, null, null, null);
			}
			break;
		// The bare search path reads the history table, while search/N reads the result list.
		case 3:
			cursor = db.query("tb_pridelin_wallpaper_search_history", projection,
					selection, selectionArgs, null, null, null);
			break;
		// The number after search/ is ignored; search/1 and search/9 read the same table.
		case 4:
			cursor = db.query("tb_pridelin_wallpaper_search_list", projection,
					selection, selectionArgs, null, null, null);
			break;
		case 5:
			cursor = db.query("tb_pridelin_wallpaper_category", projection,
					selection, selectionArgs, null, null, null);
			break;
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUri = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {
		case 2:
			// Same id-to-table mapping as query; any id other than 1, 2 or 3 leaves row at 0, so
			// null is returned.
			long id = ContentUris.parseId(uri);
			long row = 0;
			if (id == 1) {
				row = db.insertWithOnConflict("tb_pridelin_wallpaper_new", null,
						values, SQLiteDatabase.CONFLICT_REPLACE);
			} else if (id == 2) {
				row = db.insertWithOnConflict("tb_pridelin_wallpaper_hot", null,
						values, SQLiteDatabase.CONFLICT_REPLACE);
			} else if (id == 3) {
				row = db.insertWithOnConflict("tb_pridelin_wallpaper_recom", null,
						values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Every table's new row id is appended to the same CONTENT_URI, so the returned URI
			// does not say which table was written.
			if (row > 0) {
				newUri = ContentUris.withAppendedId(CONTENT_URI, row);
			}
			break;
		case 3:
			// A term already in the history replaces its row because of the unique index on terms.
			long historyRow = db
					.insertWithOnConflict(
							"tb_pridelin_wallpaper_search_history",
							null, values,
							SQLiteDatabase.CONFLICT_REPLACE);

			if (historyRow > 0) {
				newUri = ContentUris.withAppendedId(CONTENT_URI, historyRow);
			}
			break;
		case 4:
			long searchRow = db.insertWithOnConflict(
					"tb_pridelin_wallpaper_search_list", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);

			if (searchRow > 0) {
				newUri = ContentUris.withAppendedId(CONTENT_URI, searchRow);
			}
			break;
		case 5:
			long categoryRow = db
					.insertWithOnConflict(
							"tb_pridelin_wallpaper_category",
							null, values,
							SQLiteDatabase.CONFLICT_REPLACE);

			if (categoryRow > 0) {
				newUri = ContentUris.withAppendedId(CONTENT_URI, categoryRow);
			}
			break;
		}
		return newUri;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// No URI is handled; nothing is changed and 0 is always reported.
		return 0;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			// The bare url path clears all three lists with the same selection; a null selection
			// empties them all.
			db.delete("tb_pridelin_wallpaper_new", selection, selectionArgs);
			db.delete("tb_pridelin_wallpaper_hot", selection, selectionArgs);
			db.delete("tb_pridelin_wallpaper_recom", selection, selectionArgs);
			break;
		case 2:
			long id = ContentUris.parseId(uri);
			if (id == 1) {
				db.delete("tb_pridelin_wallpaper_new", selection, selectionArgs);
			} else if (id == 2) {
				db.delete("tb_pridelin_wallpaper_hot", selection, selectionArgs);
			} else if (id == 3) {
				db.delete("tb_pridelin_wallpaper_recom", selection, selectionArgs);
			}
			break;
		case 3:
			db.delete("tb_pridelin_wallpaper_search_history", selection,
					selectionArgs);
			break;
		case 4:
			db.delete("tb_pridelin_wallpaper_search_list", selection,
					selectionArgs);
			break;
		case 5:
			db.delete("tb_pridelin_wallpaper_category", selection, selectionArgs);
			break;
		}
		// The counts from each db.delete are discarded, so callers always see 0 even when rows
		// were removed.
		return 0;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// super.applyBatch routes each operation back through insert and delete, which reuse this
		// open database, so any exception rolls back every operation in the batch.
		db.beginTransaction();
		try {
			ContentProviderResult[] result = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}
}
