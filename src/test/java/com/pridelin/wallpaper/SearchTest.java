/*
 * Robolectric tests that drive MainActivity's toolbar search view against the test server.
 * Submitting a keyword must open a SearchFragment whose first page lists exactly the catalogue
 * wallpapers tagged with that keyword. Earlier queries must come back as suggestions until the
 * settings screen clears them. All the helpers go through searchView: it expands the toolbar's
 * search action, and submit and type then act on the returned view. Each UI action is followed by
 * an idle or settle wait, because the later assertions read state that is only updated after those
 * waits.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelin.wallpaper.fragment.ScreenFragment;
import com.pridelin.wallpaper.fragment.SearchFragment;
import com.pridelin.wtwallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pridelin.wallpaper.BrowseTest.catalogue;
import static com.pridelin.wallpaper.BrowseTest.loaded;
import static com.pridelin.wallpaper.AppRun.page;
import static com.pridelin.wallpaper.BrowseTest.title;
import static com.pridelin.wallpaper.BrowseTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Issue 6: keyword search from the toolbar's search view, with recent queries as suggestions,
 * against the stand-in server. The device's search service is given by DeviceSearchManager.
 */
@RunWith(RobolectricTestRunner.class)

public class SearchTest {

	@Before
	public void server() {
		// Runs before every test, so the server is up before MainActivity asks it for any page.
		TestServer.ensureStarted();
	}

	@Test
	public void keywordsListOnlyTheirWallpapers() {
		MainActivity main = AppRun.startMain();
		// Keeps the screen shown before the search so that pressing back can later be checked to
		// return to this very instance.
		Fragment before = main.getNavigationFragment().getCurrentFragment();
		submit(main, "circle");
		SearchFragment search = (SearchFragment) main.getNavigationFragment().getCurrentFragment();
		assertEquals("circle", title(main));
		// Waits for the first page to load; comparing earlier could see an empty list.
		until(loaded(page(search, 0)));
		// Both lists are sorted, so the order in which the server returns items does not matter.
		assertEquals(withKeyword("circle"), sortedNames(page(search, 0)));

		// A new search on the results screen updates it.
		submit(main, "\u98ce\u666f");
		// assertSame shows that a second search reuses the results fragment instead of stacking a
		// new one.
		assertSame(search, main.getNavigationFragment().getCurrentFragment());
		assertEquals("\u98ce\u666f", title(main));
		// The results replace the old ones asynchronously, so the condition re-reads the current
		// fragment and its names on every poll until they match.
		until(new BrowseTest.Condition() {
			public boolean holds() {
				return sortedNames(page(search(main), 0)).equals(withKeyword("\u98ce\u666f"));
			}
		});

		submit(main, "nothing-like-this");
		// The empty-state view is looked up once, on the same first page that the previous
		// searches used.
		final TextView empty = (TextView) page(search, 0).getView().findViewById(R.id.txt_empty);
		until(new BrowseTest.Condition() {
			public boolean holds() {
				return empty.isShown();
			}
		});
		assertEquals(0, ((ImageSource) page(search, 0)).getCount());
		assertEquals(main.getString(R.string.search_result_empty), empty.getText().toString());

		// One back press leaves the results screen even after three searches, because those
		// searches updated one fragment instead of adding new ones.
		main.onBackPressed();
		AppRun.idle(200);
		assertSame(before, main.getNavigationFragment().getCurrentFragment());
		assertTrue(before.isVisible());
		assertEquals(main.getString(R.string.title_rolling), title(main));
	}

	@Test
	public void earlierQueriesAreSuggestedUntilTheHistoryIsCleared() {
		MainActivity main = AppRun.startMain();
		// Gives the window visibility and focus so that the suggestion popup checked below can be
		// shown.
		foreground(main);
		submit(main, "circle");
		until(loaded(page(search(main), 0)));
		main.onBackPressed();
		AppRun.idle(200);
		assertTrue(main.getNavigationFragment().getCurrentFragment() instanceof ScreenFragment);

		// The prefix "cir" matches the single earlier query "circle", so exactly one suggestion
		// row is expected.
		AutoCompleteTextView field = type(main, "cir");
		assertTrue(field.isPopupShowing());
		// The popup's list is reached through the private mPopup field.
		ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
		assertEquals(1, rows.getCount());
		assertEquals("circle", ((TextView) rows.getChildAt(0)).getText().toString());
		// Picking it searches it.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		AppRun.idle(200);
		assertTrue(main.getNavigationFragment().getCurrentFragment() instanceof SearchFragment);
		assertEquals("circle", title(main));
		main.onBackPressed();
		AppRun.idle(200);

		// Settings' clear-history row (enabled only while there is history) empties it.
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		// Opens settings from the toolbar menu; SettingsTest reaches the same screen through the
		// drawer.
		toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
		Activity settings = AppRun.follow(main);
		assertTrue(settings instanceof SettingActivity);
		View clear = settings.findViewById(R.id.linearLayout_clean_search_suggestion);
		assertTrue(clear.isEnabled());
		clear.performClick();
		// The row disables itself once the history is empty, which is the rule stated above.
		assertFalse(clear.isEnabled());
		settings.finish();

		// The same prefix as before now finds no rows, so the popup stays hidden.
		field = type(main, "cir");
		assertFalse(field.isPopupShowing());
		assertEquals(0, field.getAdapter().getCount());
	}

	// ------------------------------------------------------------------ helpers

	/** What the device's window manager gives the front activity: a visible, focused window. */
	static void foreground(Activity activity) {
		// Both calls go to the decor view's ViewRootImpl, and the idle afterwards lets the
		// resulting callbacks run.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		AppRun.idle(100);
	}

	/** Taps the toolbar's search action and returns its (expanded) search view. */
	static SearchView searchView(MainActivity main) {
		MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		// The action view has to be expanded before it is fetched and used as a SearchView.
		MenuItemCompat.expandActionView(item);
		AppRun.idle(50);
		return (SearchView) MenuItemCompat.getActionView(item);
	}

	static void submit(MainActivity main, String keyword) {
		// Passing true submits the query, as the keyboard's search key would; the idle lets the
		// screen change and the title update.
		searchView(main).setQuery(keyword, true);
		AppRun.idle(200);
	}

	/** Types text into the search field and lets the suggestions load. */
	static AutoCompleteTextView type(MainActivity main, String text) {
		SearchView view = searchView(main);
		AutoCompleteTextView field = (AutoCompleteTextView) view.findViewById(R.id.search_src_text);
		field.setText(text);
		// Waits for the suggestion lookup to finish before the caller checks the popup.
		AppRun.settle(300);
		return field;
	}

	/**
	 * Returns whatever fragment is current; callers use it after a search has been submitted.
	 */
	static Fragment search(MainActivity main) {
		return main.getNavigationFragment().getCurrentFragment();
	}

	/** The catalogue's wallpapers with that keyword, by name. */
	static List<String> withKeyword(String keyword) {
		List<String> names = new ArrayList<String>();
		// In each catalogue row, column 6 holds keywords separated by semicolons and column 1
		// holds the name. The match is on whole tokens: "circle;red" matches "circle" but not
		// "cir".
		for (String[] row : catalogue(new File("stubs/data"))) {
			if (Arrays.asList(row[6].split(";")).contains(keyword)) names.add(row[1]);
		}
		java.util.Collections.sort(names);
		return names;
	}

	/**
	 * Sorted so that it can be compared with withKeyword whatever the display order is.
	 */
	static List<String> sortedNames(Fragment list) {
		List<String> names = BrowseTest.names(list);
		java.util.Collections.sort(names);
		return names;
	}
}
