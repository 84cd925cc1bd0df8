/*
 * Backs the SearchView's suggestion list with a cursor from the suggestions content provider.
 * runQueryOnBackgroundThread queries the provider with the typed text. newView and bindView show
 * one line of text per row. convertToString gives the text used when a row is picked.
 */
package com.pridelin.wallpaper.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Recent-query suggestions for the search view. The typed text is looked up in the suggestions
 * provider named by the SearchableInfo (the recent-suggestions provider in query mode); each row
 * shows suggest_text_1, and convertToString gives the row's query text.
 */
public class MySearchSuggestionAdapter extends CursorAdapter {

    private final SearchableInfo searchable;

    public MySearchSuggestionAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        // Starts with no cursor. Flags 0 turn off automatic requery, so new cursors arrive only
        // through filtering.
        super(context, null, 0);
        this.searchable = searchable;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is queried as the empty string.
        String query = constraint == null ? "" : constraint.toString();
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(searchable.getSuggestAuthority())
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
        return mContext.getContentResolver().query(uri, null, null, new String[] {query}, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        TextView row = new TextView(context);
        // 12 dp of padding, truncated to whole pixels.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(16);
        row.setSingleLine();
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(
                cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // Returns the query column rather than the display text, so picking a row fills in the
        // stored query.
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
    }
}
