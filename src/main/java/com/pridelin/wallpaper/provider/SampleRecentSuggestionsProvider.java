/*
 * Sets up the platform's recent-search suggestion store under its authority in query-only mode,
 * calling setupSuggestions in the constructor so the store is configured before any request
 * arrives.
 */
package com.pridelin.wallpaper.provider;

import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

public class SampleRecentSuggestionsProvider extends
		SearchRecentSuggestionsProvider {
	static final String AUTHORITY = "com.pridelin.wallpaper.provider.SampleRecentSuggestionsProvider";
	static final int MODE = DATABASE_MODE_QUERIES;
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dictionary"); 
	public SampleRecentSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
