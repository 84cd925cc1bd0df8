/*
 * Keeps download records in one SQLite table behind a single content URI matched as code 1, with
 * insert, query, update and delete each opening the database through the inner helper. A unique
 * index on apk_address makes insert act as an upsert: a second record for the same address
 * replaces the first. The schema is version 1 and the upgrade hook is empty. applyBatch runs a
 * list of these calls inside one transaction.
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

public class DownLoadProvider extends ContentProvider {
	DatabaseHelper dbHelper;
	/**
	 * No primary key is declared, so rows use SQLite's implicit rowid, and apk_id may repeat.
	 */
	private final String createTableSql = "create table if not exists tb_com_pridelin_wallpaper_download "
			+ "(apk_id integer,"
			+ "apk_name text,"
			+ "apk_address text,"
			+ "apk_edition_name text,"
			+ "apk_edition_code text,"
			+ "apk_total integer,"
			+ "apk_progress integer,"
			+ "apk_state integer)";

	/**
	 * With this index the CONFLICT_REPLACE in insert deletes the earlier row for the same
	 * apk_address and writes a new one holding only the supplied values, so columns left out of
	 * values become null rather than keeping their old contents.
	 */
	private final String createIndexSql = "CREATE UNIQUE INDEX index_com_pridelin_wallpaper_download ON tb_com_pridelin_wallpaper_download (apk_address)";

	Context context;
	private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.pridelin.wallpaper.download_apk/load");

	static {

		// Only the bare "load" path is registered; any other path, including load/3, gets
		// NO_MATCH.
		URI_MATCHER.addURI("com.pridelin.wallpaper.download_apk", "load", 1);

	}

	public boolean onCreate() {
		if (context == null) {
			context = this.getContext();
		}
		dbHelper = new DatabaseHelper(getContext(),
				"db_com_pridelin_wallpaper_download", null, 1);
		return true;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableSql);
			// Runs only when the database file is first created, so this index statement, which
			// lacks IF NOT EXISTS, never meets an existing index; it must follow the table it
			// indexes.
			db.execSQL(createIndexSql);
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
		case 1:
			// sortOrder is not passed on, so rows come back in SQLite's default order.
			cursor = db.query("tb_com_pridelin_wallpaper_download", projection,
					selection, selectionArgs, null, null, null);
			break;

		// An unmatched URI returns a null cursor rather than throwing.
		default:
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
							"tb_com_pridelin_wallpaper_download",
							null, values,
							SQLiteDatabase.CONFLICT_REPLACE);
			// -1 signals failure and rowids start at 1, so only a positive value yields a URI;
			// otherwise null is returned.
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
			// Returns the count of rows changed; a null selection updates every record.
			count = db.update("tb_com_pridelin_wallpaper_download", values,
					selection, selectionArgs);
			break;
		}
		return count;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.delete("tb_com_pridelin_wallpaper_download", selection,
					selectionArgs);
			break;
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Operations applied by super.applyBatch reuse the helper's open database, so a failure in
		// any of them skips setTransactionSuccessful and endTransaction rolls back the whole
		// batch.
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
