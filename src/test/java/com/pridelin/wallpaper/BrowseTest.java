/*
 * Robolectric tests that start the main activity and drive it with taps, tab clicks, scrolls,
 * drawer entries and connectivity broadcasts, then compare what its thumbnail pages list with a
 * catalogue parsed from the CSV the test server serves. Expected orders come from catalogue,
 * sorted and names, which read wallpapers.csv into rows and sort copies by date or hits. Actual
 * orders are read from the pages through ImageSource. Every check on loaded data first waits with
 * until on a Condition such as loaded or layerShown, because loading runs off the UI thread. Tests
 * that serve other data or stop the server rely on the @After hook to put the default data back.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelin.wallpaper.fragment.BaseThumbFragment;
import com.pridelin.wallpaper.fragment.CategoryManagerFragment;
import com.pridelin.wallpaper.fragment.FilterFragment;
import com.pridelin.wallpaper.fragment.ManagerDownLoadedFragment;
import com.pridelin.wallpaper.fragment.ScreenFragment;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wtwallpaper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4: browsing online wallpapers in rolling and single modes, by sort tab and by category,
 * from the app's start against the stand-in server. The first test is also issue 3's test: a sort
 * tab's list, loaded by the app's own code, equals the served catalogue in its order.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * A fresh folder for each test, deleted by JUnit afterwards; the paging test writes its
	 * 130-row catalogue and image copies here.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Runs before every test so the pages the app opens at start have a server to load from.
	 */
	@Before
	public void server() {
		TestServer.ensureStarted();
	}

	/**
	 * Serves the default stubs/data again after every test, which undoes any other data folder a
	 * test served, so the next test starts from the default catalogue.
	 */
	@After
	public void restoreServer() throws Exception {
		TestServer.serve(new File("stubs/data"));
	}

	/**
	 * Rolling mode at start: pager page 1 lists by date, page 2 by hits, page 3 only recommended
	 * rows by date, in two columns of rolling-sized cells.
	 */
	@Test
	public void rollingSortTabsListTheCatalogueInTheirOrders() {
		MainActivity main = AppRun.startMain();
		ScreenFragment screen = (ScreenFragment) main.getNavigationFragment().getCurrentFragment();
		List<String[]> all = catalogue(new File("stubs/data"));
		assertEquals(main.getString(R.string.title_rolling), title(main));

		// Page 1 is the tab shown at start; its list must equal every catalogue row in date order,
		// newest first.
		BaseThumbFragment newest = (BaseThumbFragment) AppRun.page(screen, 1);
		until(loaded(newest));
		assertEquals(names(sorted(all, BY_DATE)), names(newest));
		GridView grid = grid(newest);
		assertEquals(2, grid.getNumColumns());
		assertTrue(grid.getChildCount() > 0);
		View thumb = grid.getChildAt(0).findViewById(R.id.imageView_thumb);
		assertEquals(WallpaperConfig.getRollingItemWidth(main), thumb.getLayoutParams().width);
		assertEquals(WallpaperConfig.getRollingItemHeight(main), thumb.getLayoutParams().height);
		// Rolling mode asks the server for images twice the screen width, so on a 1080-pixel
		// screen the URL holds "/2160x".
		assertTrue(newest.buildUrl(1).contains("/" + 2 * WallpaperConfig.getScreenWidth(main) + "x"));

		// Tab 2 of the indicator strip is the hits page; it loads only after its tab is tapped, so
		// the test waits before comparing.
		tab(screen, R.id.horizontal_indicator, 2);
		until(loaded(AppRun.page(screen, 2)));
		assertEquals(names(sorted(all, BY_HITS)), names(AppRun.page(screen, 2)));
		tab(screen, R.id.horizontal_indicator, 3);
		until(loaded(AppRun.page(screen, 3)));
		// Column 5 is the recommended flag; only rows whose flag is "1" belong on tab 3.
		List<String[]> recommended = new ArrayList<String[]>();
		for (String[] row : all) {
			if (row[5].equals("1")) recommended.add(row);
		}
		assertEquals(names(sorted(recommended, BY_DATE)), names(AppRun.page(screen, 3)));

		// A thumbnail tap opens the viewer on that item of the tab shown.
		View cell = grid(AppRun.page(screen, 3)).getChildAt(1);
		// Tapping the second cell of the page shown must open the viewer on item 1 of that same
		// page.
		cell.performClick();
		AppRun.idle(500);
		// The viewer fragment is shown and the navigation fragment hidden, and the viewer's title
		// for index 1 is that item's URL.
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.wallpaper_fragment).isHidden());
		assertTrue(main.getNavigationFragment().isHidden());
		assertEquals(((ImageSource) AppRun.page(screen, 3)).getImageInfo(1).url, main.getFragmentTitle(1));
	}

	/**
	 * Category index: slot titles come from the category_titles array, covers from the server; a
	 * tapped category lists only its rows by date and by hits, and back returns to tab 0 with the
	 * cell selected.
	 */
	@Test
	public void aCategoryListsOnlyItsWallpapersAndBackReturnsToTheIndex() {
		MainActivity main = AppRun.startMain();
		ScreenFragment screen = (ScreenFragment) main.getNavigationFragment().getCurrentFragment();
		tab(screen, R.id.horizontal_indicator, 0);
		CategoryFragment index = (CategoryFragment) AppRun.page(screen, 0);
		final GridView cells = (GridView) index.getView().findViewById(R.id.grid_view);
		// Slot titles come from category_titles in the code's order; covers from the server.
		String[] titles = main.getResources().getStringArray(R.array.category_titles);
		// The index has exactly 30 slots.
		assertEquals(30, titles.length);
		final ImageView cover = (ImageView) cells.getChildAt(0).findViewById(R.id.img_1);
		// The cover counts as loaded only once its drawable is a BitmapDrawable; before that it
		// may hold a placeholder.
		until(new Condition() {
			public boolean holds() {
				return cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
			}
		});
		// The cover's tag is the URL it was loaded from, here the thumbnail served for the first
		// category.
		assertEquals("http://api.wallpapers.example/thumb/1001.png", cover.getTag());
		assertEquals(titles[0], text(cells.getChildAt(0), R.id.text_1));

		// The user scrolls the index down a row and taps a category there.
		until(new Condition() {
			public boolean holds() {
				return cells.getChildCount() > 2 && cells.getChildAt(2).getTop() > 0;
			}
		});
		// Scrolling by the distance from child 2's top to the top padding brings position 2 to the
		// top of the grid.
		cells.scrollListBy(cells.getChildAt(2).getTop() - cells.getPaddingTop());
		until(new Condition() {
			public boolean holds() {
				return cells.getFirstVisiblePosition() == 2;
			}
		});
		// After the scroll, child 0 is the view of adapter position 2.
		View cell = cells.getChildAt(0);
		assertEquals("City", text(cell, R.id.text_1));
		cell.findViewById(R.id.category_item_1).performClick();
		AppRun.idle(100);
		CategoryManagerFragment category = (CategoryManagerFragment) main.getNavigationFragment().getCurrentFragment();
		assertEquals("City", title(main));
		List<String[]> city = new ArrayList<String[]>();
		// Column 2 is the category id; rows whose category is 21 are the ones the tapped page must
		// list.
		for (String[] row : catalogue(new File("stubs/data"))) {
			if (row[2].equals("21")) city.add(row);
		}
		until(loaded(AppRun.page(category, 0)));
		assertEquals(names(sorted(city, BY_DATE)), names(AppRun.page(category, 0)));
		// The category's filter strip: tab 0 lists by date, tab 1 by hits.
		tab(category, R.id.filter_indicator, 1);
		until(loaded(AppRun.page(category, 1)));
		assertEquals(names(sorted(city, BY_HITS)), names(AppRun.page(category, 1)));

		// Back from a category returns to the screen fragment with its pager on the index, not to
		// the tab shown before.
		main.onBackPressed();
		AppRun.idle(100);
		ScreenFragment back = (ScreenFragment) main.getNavigationFragment().getCurrentFragment();
		ViewPager pager = (ViewPager) back.getView().findViewById(R.id.grid_viewpager);
		assertEquals(0, pager.getCurrentItem());
		GridView again = (GridView) AppRun.page(back, 0).getView().findViewById(R.id.grid_view);
		// The cell tapped is selected again (Robolectric's window is not in touch mode; on a touch
		// screen the same setSelection scrolls its row to the top).
		assertEquals(2, again.getSelectedItemPosition());
		assertEquals(main.getString(R.string.title_rolling), title(main));
	}

	/**
	 * Single mode, chosen in the drawer, lists the same catalogue by date in three columns, with
	 * single-sized cells and image URLs at plain screen width rather than twice it.
	 */
	@Test
	public void singleModeShowsThreeColumnsOfScreenSizedWallpapers() {
		MainActivity main = AppRun.startMain();
		drawer(main, R.id.lv_single_item);
		ScreenFragment screen = (ScreenFragment) main.getNavigationFragment().getCurrentFragment();
		assertEquals(main.getString(R.string.title_single), title(main));
		BaseThumbFragment newest = (BaseThumbFragment) AppRun.page(screen, 1);
		until(loaded(newest));
		assertEquals(names(sorted(catalogue(new File("stubs/data")), BY_DATE)), names(newest));
		GridView grid = grid(newest);
		assertEquals(3, grid.getNumColumns());
		View thumb = grid.getChildAt(0).findViewById(R.id.imageView_thumb);
		assertEquals(WallpaperConfig.getSingleItemWidth(main), thumb.getLayoutParams().width);
		assertEquals(WallpaperConfig.getSingleItemHeight(main), thumb.getLayoutParams().height);
		assertTrue(newest.buildUrl(1).contains("/" + WallpaperConfig.getScreenWidth(main) + "x"));
	}

	/**
	 * The first page holds 120 items; scrolling to the last of them fetches the rest.
	 */
	@Test
	public void scrollingToTheEndLoadsTheNextPageOf120() throws Exception {
		// The catalogue is written to a new folder and served in place of stubs/data, which the
		// @After hook restores.
		File data = temp.newFolder("data");
		File images = new File(data, "images");
		images.mkdirs();
		Writer csv = new OutputStreamWriter(new FileOutputStream(new File(data, "wallpapers.csv")), StandardCharsets.UTF_8);
		for (int i = 1; i <= 130; i++) {
			// Row i gets id and name 2000+i, category 1, hits i, not recommended, and a date with
			// month 1 + i / 28 and day 1 + i % 28. For example, i = 28 gives 2020-02-01 and i =
			// 130 gives 2020-05-19. Every date differs, so date order is exactly the reverse of i.
			csv.write((2000 + i) + "," + (2000 + i) + ".png,1,2020-" + String.format("%02d-%02d", 1 + i / 28, 1 + i % 28) + "," + i + ",0,many\n");
			// Every row's image is a copy of the same stub PNG; only the names and the order
			// matter here.
			Files.copy(new File("stubs/data/images/1001.png").toPath(), new File(images, (2000 + i) + ".png").toPath());
		}
		csv.close();
		TestServer.serve(data);

		MainActivity main = AppRun.startMain();
		final BaseThumbFragment newest = (BaseThumbFragment) AppRun.page((Fragment) main.getNavigationFragment().getCurrentFragment(), 1);
		until(loaded(newest));
		List<String> expected = names(sorted(catalogue(data), BY_DATE));
		// Only the 120 newest rows arrive with the first page.
		assertEquals(expected.subList(0, 120), names(newest));
		GridView grid = grid(newest);
		// Scrolls half a grid height at a time, at most 100 times, until position 119 is visible;
		// reaching the last item is what triggers the next page.
		for (int i = 0; i < 100 && grid.getLastVisiblePosition() < 119; i++) {
			grid.scrollListBy(grid.getHeight() / 2);
			AppRun.idle(20);
		}
		// The second page arrives asynchronously, so the test waits for the count to pass 120
		// before comparing the whole list.
		until(new Condition() {
			public boolean holds() {
				return newest.getCount() > 120;
			}
		});
		assertEquals(expected, names(newest));
	}

	/**
	 * A first online run loads the newest page and a category page so they are cached. A second
	 * start with the server stopped shows those lists under the reload layer. Single mode was
	 * never loaded, so it shows no_network until the server is back and reload is tapped.
	 */
	@Test
	public void offlinePagesComeFromTheCacheElseShowNoNetwork() throws Exception {
		MainActivity online = AppRun.startMain();
		ScreenFragment screen = (ScreenFragment) online.getNavigationFragment().getCurrentFragment();
		until(loaded(AppRun.page(screen, 1)));
		List<String> urls = urls(AppRun.page(screen, 1));
		tab(screen, R.id.horizontal_indicator, 0);
		GridView cells = (GridView) AppRun.page(screen, 0).getView().findViewById(R.id.grid_view);
		cells.getChildAt(1).findViewById(R.id.category_item_1).performClick();
		AppRun.idle(100);
		Fragment category = online.getNavigationFragment().getCurrentFragment();
		until(loaded(AppRun.page(category, 0)));
		List<String> animals = urls(AppRun.page(category, 0));
		// From here on the server is down; the @After hook serves the default data again.
		TestServer.stop();

		// A new activity, so the lists below can only come from the cache and not from the
		// fragments of the first run.
		MainActivity main = AppRun.startMain();
		screen = (ScreenFragment) main.getNavigationFragment().getCurrentFragment();
		final Fragment newest = AppRun.page(screen, 1);
		// The reload layer marks the offline state, yet the list holds the URLs cached by the
		// online run and the empty text stays hidden.
		until(layerShown(newest, R.id.reload_layer));
		assertEquals(urls, urls(newest));
		assertFalse(newest.getView().findViewById(R.id.txt_empty).isShown());
		// Reload while still offline shows page 1 from the cache again, in place of the first copy.
		newest.getView().findViewById(R.id.reload).performClick();
		AppRun.settle(1000);
		assertEquals(urls, urls(newest));
		// The category index is built from the JSON kept when it was last loaded.
		tab(screen, R.id.horizontal_indicator, 0);
		final GridView offlineCells = (GridView) AppRun.page(screen, 0).getView().findViewById(R.id.grid_view);
		// The index rebuilt from kept JSON carries the same cover tag for slot 1 as online;
		// waiting on it ensures the cell is ready before the tap.
		until(new Condition() {
			public boolean holds() {
				return "http://api.wallpapers.example/thumb/1002.png".equals(offlineCells.getChildAt(1).findViewById(R.id.img_1).getTag());
			}
		});
		cells = offlineCells;
		cells.getChildAt(1).findViewById(R.id.category_item_1).performClick();
		AppRun.idle(100);
		category = main.getNavigationFragment().getCurrentFragment();
		until(layerShown(AppRun.page(category, 0), R.id.reload_layer));
		assertEquals(animals, urls(AppRun.page(category, 0)));
		main.onBackPressed();
		AppRun.idle(100);

		// Single mode was never loaded: nothing cached for it.
		drawer(main, R.id.lv_single_item);
		Fragment single = AppRun.page(main.getNavigationFragment().getCurrentFragment(), 1);
		until(layerShown(single, R.id.reload_layer));
		// Nothing is cached, so the list is empty and the empty text shows the no_network string.
		assertEquals(0, ((ImageSource) single).getCount());
		TextView empty = (TextView) single.getView().findViewById(R.id.txt_empty);
		assertTrue(empty.isShown());
		assertEquals(main.getString(R.string.no_network), empty.getText().toString());

		// Back online, the reload button fetches page 1 again.
		TestServer.serve(new File("stubs/data"));
		single.getView().findViewById(R.id.reload).performClick();
		until(loaded(single));
		// After the reload the reload layer is hidden again.
		assertFalse(layerShown(single, R.id.reload_layer).holds());
		assertFalse(empty.isShown());
	}

	/**
	 * A connectivity broadcast must reach both pages of an open category: losing the network shows
	 * each page's reload layer and regaining it hides them.
	 */
	@Test
	public void aConnectivityChangeReachesTheCategoryPages() {
		MainActivity main = AppRun.startMain();
		ScreenFragment screen = (ScreenFragment) main.getNavigationFragment().getCurrentFragment();
		tab(screen, R.id.horizontal_indicator, 0);
		((GridView) AppRun.page(screen, 0).getView().findViewById(R.id.grid_view)).getChildAt(0)
				.findViewById(R.id.category_item_1).performClick();
		AppRun.idle(100);
		Fragment category = main.getNavigationFragment().getCurrentFragment();
		until(loaded(AppRun.page(category, 0)));
		Fragment hot = AppRun.page(category, 1);
		// The hits page is checked before the change, so the layer it shows later comes from the
		// broadcast alone.
		assertFalse(layerShown(hot, R.id.reload_layer).holds());

		connectivity(main, false);
		assertTrue(layerShown(AppRun.page(category, 0), R.id.reload_layer).holds());
		assertTrue(layerShown(hot, R.id.reload_layer).holds());
		connectivity(main, true);
		assertFalse(layerShown(AppRun.page(category, 0), R.id.reload_layer).holds());
		assertFalse(layerShown(hot, R.id.reload_layer).holds());
	}

	/** A batch that fails at its second step (here an assertion) caches none of its steps. */
	@Test
	public void aFailedBatchOfCachedWallpapersStoresNone() throws Exception {
		// The URL provider's content URI for page 1 of the newest list; the insert and the
		// assertion both target it.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri newest = Uri.parse("content://com.pridelin.wallpaper.image/url/1");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(newest).withValue("image_url", "http://api.wallpapers.example/a.png").build());
		// The assertion expects one row with a URL that was never inserted, so it throws and fails
		// the whole batch after the insert has run.
		ops.add(ContentProviderOperation.newAssertQuery(newest).withSelection("image_url = ?", new String[] {"http://api.wallpapers.example/b.png"}).withExpectedCount(1).build());
		try {
			resolver.applyBatch("com.pridelin.wallpaper.image", ops);
			fail("the assertion should fail the batch");
		} catch (OperationApplicationException expected) {
		}
		Cursor rows = resolver.query(newest, null, null, null, null);
		// Zero rows proves the insert of the first step was rolled back with the failed batch.
		assertEquals(0, rows.getCount());
		rows.close();
	}

	/**
	 * A network loss while My wallpapers is open falls back to the rolling screen; the same drawer
	 * entry must then open ManagerDownLoadedFragment again rather than leave the screen as it is.
	 */
	@Test
	public void afterFallingBackToRollingTheDrawerOpensMyWallpapersAgain() {
		MainActivity main = AppRun.startMain();
		ColorsTest.openDrawerItem(main, R.id.lv_tuku_item, Fragment.class);
		main.getNavigationFragment().onNetworkChanged(false);
		AppRun.settle(300);
		assertTrue(main.getNavigationFragment().getCurrentFragment() instanceof ScreenFragment);
		assertTrue(ColorsTest.openDrawerItem(main, R.id.lv_tuku_item, Fragment.class) instanceof ManagerDownLoadedFragment);
	}

	/**
	 * Tapping a tab without idling the main looper lets the worker load while UI work is held
	 * back. The adapter count must still equal the grid's count, so the list changes only on the
	 * UI thread. Detaching and attaching a page must load it again.
	 */
	@Test
	public void aPagesListChangesOnlyWithItsGridAndThePageLoadsAgainWhenItsViewIsRebuilt() throws Exception {
		MainActivity main = AppRun.startMain();
		ScreenFragment screen = (ScreenFragment) main.getNavigationFragment().getCurrentFragment();
		Fragment newest = AppRun.page(screen, 1);
		until(loaded(newest));

		// A tab's page loads on a worker thread; its list changes on the UI thread, with its grid.
		Fragment hot = AppRun.page(screen, 2);
		tabNow(screen, R.id.horizontal_indicator, 2);
		// A real sleep lets the worker thread finish while the main looper stays paused, so a list
		// changed off the UI thread would show here as a count mismatch.
		Thread.sleep(1000);
		assertEquals(grid(hot).getCount(), ((ImageSource) hot).getCount());
		until(loaded(hot));
		assertEquals(grid(hot).getCount(), ((ImageSource) hot).getCount());
		// A page whose view is destroyed and built again loads again.
		rebuild(screen, newest);
		until(loaded(newest));

		// The same for a category's pages.
		tab(screen, R.id.horizontal_indicator, 0);
		((GridView) AppRun.page(screen, 0).getView().findViewById(R.id.grid_view)).getChildAt(0)
				.findViewById(R.id.category_item_1).performClick();
		AppRun.idle(100);
		Fragment category = main.getNavigationFragment().getCurrentFragment();
		Fragment first = AppRun.page(category, 0);
		until(loaded(first));
		Fragment categoryHot = AppRun.page(category, 1);
		tabNow(category, R.id.filter_indicator, 1);
		Thread.sleep(1000);
		assertEquals(grid(categoryHot).getCount(), ((ImageSource) categoryHot).getCount());
		until(loaded(categoryHot));
		rebuild(category, first);
		until(loaded(first));
	}

	// ------------------------------------------------------------------ helpers

	interface Condition {
		boolean holds();
	}

	/** Lets the app work (network and main looper) until the condition holds, at most 10 s. */
	static void until(Condition condition) {
		// Polls every 50 ms of app time and fails with "timed out" once 10000 ms have passed, so
		// at most 200 polls; a condition already true returns without running the app.
		for (int waited = 0; !condition.holds(); waited += 50) {
			assertTrue("timed out", waited < 10000);
			AppRun.settle(50);
		}
	}

	/**
	 * Loaded means the page has at least one item and its progress layer is no longer shown.
	 */
	static Condition loaded(final Fragment list) {
		return new Condition() {
			public boolean holds() {
				return ((ImageSource) list).getCount() > 0 && !list.getView().findViewById(R.id.pro_layer).isShown();
			}
		};
	}

	/**
	 * Checks only the view's own visibility flag, unlike isShown, so it holds even when a parent
	 * is hidden or detached.
	 */
	static Condition layerShown(final Fragment list, final int id) {
		return new Condition() {
			public boolean holds() {
				return list.getView().findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/** The page a manager fragment shows at a tab position (its pager adapter's tag). */
	/** Taps a tab of a PagerSlidingTabStrip. */
	static void tab(Fragment manager, int stripId, int position) {
		// The strip's first child holds one view per tab, in tab order, so the position indexes
		// that view directly.
		ViewGroup strip = (ViewGroup) manager.getView().findViewById(stripId);
		((ViewGroup) strip.getChildAt(0)).getChildAt(position).performClick();
		// Idling 100 ms lets the click's page change and the posted work it starts run before the
		// caller checks.
		AppRun.idle(100);
	}

	/** Taps a tab without letting the main looper run afterwards. */
	static void tabNow(Fragment manager, int stripId, int position) {
		// No idle afterwards, so the caller sees the state before any posted UI work has run.
		ViewGroup strip = (ViewGroup) manager.getView().findViewById(stripId);
		((ViewGroup) strip.getChildAt(0)).getChildAt(position).performClick();
	}

	/** Destroys a pager page's view and builds it again, as its pager's detach and attach do. */
	static void rebuild(Fragment host, Fragment page) {
		// Each step is committed at once, so the page's view is destroyed before attach builds a
		// new one.
		host.getChildFragmentManager().beginTransaction().detach(page).commitNow();
		host.getChildFragmentManager().beginTransaction().attach(page).commitNow();
	}

	/** Opens the drawer from the toolbar and taps an entry, letting the drawer animate. */
	static void drawer(MainActivity main, int entryId) {
		AppRun.openDrawer(main);
		main.findViewById(entryId).performClick();
		// The drawer closes with an animation, so frames are run for 600 ms before the new content
		// is checked.
		AppRun.frames(main, 600);
	}

	/**
	 * Sets the shadow ConnectivityManager's active network to a connected Wi-Fi network, or to
	 * null for no network, then sends the connectivity broadcast and idles 100 ms so receivers run
	 * before the caller checks.
	 */
	static void connectivity(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.idle(100);
	}

	/**
	 * The thumbnail grid inside a list page; its count is compared with the page's ImageSource
	 * count.
	 */
	static GridView grid(Fragment list) {
		return (GridView) list.getView().findViewById(R.id.grid_thumb);
	}

	static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
	}

	static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/**
	 * Reads names through ImageSource, the same source the grid shows, in list order.
	 */
	static List<String> names(Fragment list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ((ImageSource) list).getCount(); i++) {
			names.add(((ImageSource) list).getImageInfo(i).name);
		}
		return names;
	}

	/**
	 * The same walk as names, but collects URLs, which the offline test compares with the cached
	 * lists.
	 */
	static List<String> urls(Fragment list) {
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < ((ImageSource) list).getCount(); i++) {
			urls.add(((ImageSource) list).getImageInfo(i).url);
		}
		return urls;
	}

	/** The catalogue's rows: id,name,category,date,hits,recommended,keywords. */
	static List<String[]> catalogue(File data) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			// Blank lines and lines starting with # are skipped. The split limit of -1 keeps
			// trailing empty fields, so "1,a.png,1,2020-01-02,5,0," still gives seven fields with
			// an empty last one.
			for (String line : Files.readAllLines(new File(data, "wallpapers.csv").toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim().split(",", -1));
			}
		} catch (java.io.IOException e) {
			// The checked IOException is rethrown unchecked so tests can call this helper without
			// declaring it.
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/**
	 * Newest first by comparing date strings in reverse; this matches real date order only for
	 * zero-padded yyyy-MM-dd, so "2020-05-19" sorts before "2020-01-02".
	 */
	static final Comparator<String[]> BY_DATE = new Comparator<String[]>() {
		public int compare(String[] a, String[] b) {
			return b[3].compareTo(a[3]);
		}
	};

	/**
	 * Most hits first, comparing column 4 parsed as an integer.
	 */
	static final Comparator<String[]> BY_HITS = new Comparator<String[]>() {
		public int compare(String[] a, String[] b) {
			return Integer.parseInt(b[4]) - Integer.parseInt(a[4]);
		}
	};

	static List<String> names(List<String[]> rows) {
		List<String> names = new ArrayList<String>();
		for (String[] row : rows) names.add(row[1]);
		return names;
	}

	/**
	 * Sorts a copy so the caller's rows keep their file order; Collections.sort is stable, so ties
	 * keep file order too.
	 */
	static List<String[]> sorted(List<String[]> rows, Comparator<String[]> order) {
		List<String[]> copy = new ArrayList<String[]>(rows);
		Collections.sort(copy, order);
		return copy;
	}
}
