/*
 * Exposes one SQLite table of colour records through a single content URI, matched as code 1, so
 * insert, query, update and delete each open the database through the inner helper and act on that
 * table. The helper creates the table at schema version 2 and, when upgrading to version 2, drops
 * and recreates it, so rows stored under the older schema are discarded. A URI that does not match
 * leaves the methods returning null or 0. applyBatch runs a list of these calls inside one
 * database transaction.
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

public class ColorProvider extends ContentProvider {
	/**
	 * Assigned in onCreate, and every data method reads it, so none of them can run before
	 * onCreate.
	 */
	DatabaseHelper dbHelper;
	/**
	 * The table has no unique index, so the CONFLICT_REPLACE used by insert can only fire on
	 * color_id: values carrying an existing color_id replace that row, and values without one
	 * always add a new row.
	 */
	private final String createTableSql = "create table if not exists tb_pridelin_wallpaper_color"
			+ " (color_id integer PRIMARY KEY AUTOINCREMENT,"
			+ "color_type text,"
			+ "name_cn text,"
			+ "name_en text,"
			+ "hex text,"
			+ "rgb text,"
			+ "cmyk text,"
			+ "ral_num text,"
			+ "favorite integer,"
			+ "set_wallpaper integer," 
			+ "favorite_count integer)";

	Context context;
	private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.pridelin.wallpaper.color/url");

	static {

		// Only the bare "url" path is registered, so a path such as url/5 gets NO_MATCH and falls
		// through every switch below.
		URI_MATCHER.addURI("com.pridelin.wallpaper.color", "url", 1);
	}

	public boolean onCreate() {
		if (context == null) {
			context = this.getContext();
		}
		// Version 2 here means a database file created at version 1 goes through onUpgrade on
		// first open.
		dbHelper = new DatabaseHelper(getContext(),
				"db_pridelin_wallpaper_color", null, 2);
		return true;
	}
	
	
	private class DatabaseHelper extends SQLiteOpenHelper{

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only newVersion is checked, so the table is rebuilt empty whatever oldVersion was,
			// and favorite and set_wallpaper flags are lost with the other rows.
			if (newVersion == 2) {
				db.execSQL("DROP TABLE IF EXISTS tb_pridelin_wallpaper_color");
				db.execSQL(createTableSql);
			}
		}
		
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			// The first argument asks for DISTINCT rows, so identical rows over the requested
			// projection come back once; sortOrder is not passed on, so rows come back in SQLite's
			// default order.
			cursor = db.query(true,
					"tb_pridelin_wallpaper_color", projection,
					selection, selectionArgs, null, null, null, null);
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
		Uri rowUri = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {
		case 1:
			long row = db
					.insertWithOnConflict(
							"tb_pridelin_wallpaper_color",
							null, values,
							SQLiteDatabase.CONFLICT_REPLACE);
			// insertWithOnConflict returns -1 on failure and SQLite row ids start at 1, so a
			// positive value means the row was written; otherwise the method returns null.
			if (row > 0) {
				rowUri = ContentUris.withAppendedId(CONTENT_URI, row);
			}
			break;
		}
		return rowUri;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			// Returns the number of rows changed; a null selection applies the values to every
			// row.
			count = db.update("tb_pridelin_wallpaper_color",
					values, selection, selectionArgs);
			break;
		}
		return count;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.delete("tb_pridelin_wallpaper_color",
					selection, selectionArgs);
			break;
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// super.applyBatch calls this provider's insert, update and delete for each operation, and
		// the helper hands back the same open database, so all of them share this transaction; if
		// any throws, setTransactionSuccessful is skipped and endTransaction rolls every change
		// back.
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
