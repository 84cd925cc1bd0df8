/*
 * Read-only search provider that answers four URI forms, a word list, a single row by id, search
 * suggestions and shortcut refresh, by picking a column list and handing it with the lookup key to
 * DictionaryStore's queryByText or queryByRowId. Text lookups take the first selection argument
 * and lowercase it first. Column names are the platform's SearchManager suggestion columns, so the
 * search framework can read the returned cursors directly. getType maps the same four forms to
 * MIME types, while insert, update and delete always throw.
 */
package com.pridelin.wallpaper.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class DictionaryProvider extends ContentProvider {

	/**
	 * These constants are the search framework's suggestion column names, so requesting them
	 * yields a cursor the suggestion list can display.
	 */
	public static final String KEY_WORD = "suggest_text_1";

	public static final String KEY_DEFINITION = "suggest_text_2";
	public static final String KEY_INTENT_DATA_ID = "suggest_intent_data_id";

	/**
	 * Not final, but CONTENT_URI and URI_MATCHER are both built from it during class
	 * initialisation, so a later assignment changes neither.
	 */
	public static String AUTHORITY = "com.pridelin.wallpaper.provider.DictionaryProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/dictionary");
	String tag = "DictionaryProvider";
	private DictionaryStore dbHelper;

	private static final int DICTIONARY = 0;
	private static final int DICTIONARY_ID = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int SHORTCUT_REFRESH = 3;
	/**
	 * Static initialisers run in declaration order, so AUTHORITY must stay declared above this
	 * line; moved below, createUriMatcher would register every path under a null authority.
	 */
	private static final UriMatcher URI_MATCHER = createUriMatcher();

	private static UriMatcher createUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI(AUTHORITY, "dictionary", DICTIONARY);
		// "#" matches only a numeric segment: dictionary/42 gives DICTIONARY_ID, while
		// dictionary/abc matches nothing and query throws.
		matcher.addURI(AUTHORITY, "dictionary/#", DICTIONARY_ID);
		matcher.addURI(
				AUTHORITY,
				SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT,
				SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY,
				SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
				SHORTCUT_REFRESH);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DictionaryStore(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (URI_MATCHER.match(uri)) {
		case DICTIONARY:
			// Only selectionArgs[0] is read; a null array throws here, and an empty array fails
			// with an index exception at the next line.
			if (selectionArgs == null) {
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
			}
			return querySuggestions(selectionArgs[0]);
		case DICTIONARY_ID:
			return querySuggestionsByUri(uri);
		case SEARCH_SUGGEST:
			if (selectionArgs == null) {
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
			}
			return querySuggestionsWithIntentId(selectionArgs[0]);
		case SHORTCUT_REFRESH:
			return queryShortcutsByUri(uri);

		// Unmatched URIs throw instead of returning a null cursor.
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);

		}
	}

	private Cursor querySuggestionsWithIntentId(String query) {
		// Lowercased with the default locale, so "Red" and "red" look up the same entry.
		query = query.toLowerCase();
		String[] columns = new String[] {
				BaseColumns._ID,
				KEY_WORD,
				KEY_DEFINITION, KEY_INTENT_DATA_ID };
		return dbHelper.queryByText(query, columns);
	}

	private Cursor querySuggestions(String query) {
		query = query.toLowerCase();
		String[] columns = new String[] {
				BaseColumns._ID,
				KEY_WORD,
				KEY_DEFINITION, };
		return dbHelper.queryByText(query, columns);
	}

	private Cursor querySuggestionsByUri(Uri uri) {
		// For dictionary/42 this yields "42"; the string is passed through without parsing.
		String rowId = uri.getLastPathSegment();
		String[] columns = new String[] { KEY_WORD,
				KEY_DEFINITION, };

		return dbHelper.queryByRowId(rowId, columns);
	}

	private Cursor queryShortcutsByUri(Uri uri) {
		// For a shortcut URI with no trailing segment, the last segment is the shortcut path
		// itself, and that is what gets passed as the row id.
		String rowId = uri.getLastPathSegment();
		String[] columns = new String[] {
				BaseColumns._ID,
				KEY_WORD,
				KEY_DEFINITION, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

		return dbHelper.queryByRowId(rowId, columns);

	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case DICTIONARY:
			// Directory type for the word list, item type for a single row.
			return "vnd.android.cursor.dir/vnd.pridelin.wallpaper.provider";
		case DICTIONARY_ID:
			return "vnd.android.cursor.item/vnd.pridelin.wallpaper.provider";
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		case SHORTCUT_REFRESH:
			return SearchManager.SHORTCUT_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The store is read-only through this provider; every write path throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
