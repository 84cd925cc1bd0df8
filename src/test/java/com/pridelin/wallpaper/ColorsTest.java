/*
 * Robolectric tests with native graphics for the colour pages, opened from the drawer. They check
 * each palette tab against its raw file and the rows stored in ColorProvider. The colour dialog
 * and the toolbar picker are driven to set a wallpaper, read back as a bitmap from the shadow
 * WallpaperManager, and favourites are followed into My wallpapers. openDrawerItem is shared with
 * BrowseTest. remake rebuilds a page's view and checks that its lists neither duplicate nor stop
 * following changes.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelin.wallpaper.fragment.ColorsPage;
import com.pridelin.wallpaper.fragment.ManagerDownLoadedFragment;
import com.pridelin.wallpaper.provider.ColorProvider;
import com.pridelin.wtwallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: colour wallpapers (palettes, a colour set from its dialog or the picker, favourites). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorsTest {

	/**
	 * Each palette tab lists its raw file's colours in order, the RAL colours are stored once
	 * under type "ral", and a colour set from its dialog or from the picker becomes the wallpaper.
	 */
	@Test
	public void palettesListTheirFilesAndColoursBecomeTheWallpaper() throws Exception {
		MainActivity main = AppRun.startMain();
		ColorsPage page = openDrawerItem(main, R.id.lv_color_item, ColorsPage.class);
		ViewPager pager = (ViewPager) page.getView().findViewById(R.id.color_manager_pager);
		// The first palette tab is titled "RGB".
		assertEquals("RGB", pager.getAdapter().getPageTitle(0));

		// Tab i shows the colours of its file (R.raw.color_rgb, color_ral, color_tradition), in file order.
		int[] files = {R.raw.color_rgb, R.raw.color_ral, R.raw.color_tradition};
		// Counts are checked against the whole adapter, but names and values only for the rows
		// laid out as children.
		for (int i = 0; i < files.length; i++) {
			List<String[]> lines = readRaw(main, files[i]);
			ListView list = list(AppRun.page(page, i));
			assertEquals(lines.size(), list.getAdapter().getCount());
			for (int row = 0; row < list.getChildCount(); row++) {
				View item = list.getChildAt(row);
				assertEquals(lines.get(row)[1], text(item, R.id.color_name));
				assertEquals(lines.get(row)[2], text(item, R.id.color_value));
			}
		}
		// The RAL tab's colours are stored under the type "ral"; made again, the tab lists them once.
		List<String> ral = new ArrayList<String>();
		for (String[] line : readRaw(main, R.raw.color_ral)) {
			ral.add(line[2]);
		}
		// Both sides are List.toString forms, so the provider's RAL rows must match the file's hex
		// values in the same order.
		assertEquals(ral.toString(), hexes(main, "color_type = 'ral'"));
		// Rebuilding the RAL page's view must not store or list its colours a second time.
		assertEquals(ral.size(), list(remake(page, AppRun.page(page, 1))).getAdapter().getCount());

		// A row opens its dialog; the right button sets the colour (Green, row 1 of RGB) as the wallpaper.
		ListView rgb = list(AppRun.page(page, 0));
		// Row 1 of the RGB file is Green; the click opens the colour dialog under the tag
		// "color_dialog".
		rgb.performItemClick(rgb.getChildAt(1), 1, 0);
		AppRun.idle(500);
		DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("color_dialog");
		dialog.getView().findViewById(R.id.btn_right).performClick();
		AppRun.idle(500);
		// The wallpaper is read back from the system bitmap and compared within JPEG tolerance.
		assertColor(0xFF008000, wallpaper().getPixel(10, 10));
		assertEquals(3, main.getSharedPreferences("screen_type", 0).getInt("screen_type", 0));
		// Only the colour just set is marked as the wallpaper in the provider.
		assertEquals("[#008000]", hexes(main, "set_wallpaper == 1"));

		// The toolbar's picker: a touch in the top right corner of the square picks the hue at full
		// saturation and value, and OK makes it the wallpaper.
		shadowOf(main).clickMenuItem(R.id.action_color_picker);
		AppRun.idle(500);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		View square = root.getChildAt(0);
		float density = main.getResources().getDisplayMetrics().density;
		// The hue bar width and gap are 28 dp and 12 dp, each rounded to pixels; at density 1.5
		// that is 42 + 18 = 60.
		int hueBarAndGap = (int) (28 * density + 0.5f) + (int) (12 * density + 0.5f);
		// A touch one pixel inside the square's right edge at y = 0 is its top right corner: full
		// saturation and full value.
		touch(square, square.getWidth() - hueBarAndGap - 1, 0);
		float[] hsv = new float[3];
		// The expected colour is the hue of indicator_color at full saturation and value, the hue
		// the test expects the picker's bar to hold.
		Color.colorToHSV(main.getResources().getColor(R.color.indicator_color), hsv);
		int picked = Color.HSVToColor(new float[] {hsv[0], 1f, 1f});
		// The picker's third child is its OK button.
		Button ok = (Button) root.getChildAt(2);
		ok.performClick();
		AppRun.idle(500);
		assertColor(picked, wallpaper().getPixel(10, 10));
	}

	/**
	 * Favouring Blue from its dialog lists it in My wallpapers' colour tab, also after the list is
	 * rebuilt, and cancelling the favourite from that tab's dialog empties the list and shows the
	 * empty text.
	 */
	@Test
	public void favouriteShowsInMyWallpapersAndLeavesItWhenUnfavoured() {
		MainActivity main = AppRun.startMain();
		ColorsPage page = openDrawerItem(main, R.id.lv_color_item, ColorsPage.class);
		ListView rgb = list(AppRun.page(page, 0));
		rgb.performItemClick(rgb.getChildAt(2), 2, 0); // Blue
		AppRun.idle(500);
		DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("color_dialog");
		// A colour not yet favoured shows the favorite label on the centre button.
		assertEquals(main.getString(R.string.favorite), text(dialog.getView(), R.id.btn_center));
		dialog.getView().findViewById(R.id.btn_center).performClick();
		AppRun.idle(500);

		// My wallpapers, colour tab: Blue is listed.
		ManagerDownLoadedFragment mine = openDrawerItem(main, R.id.lv_tuku_item, ManagerDownLoadedFragment.class);
		ViewPager pager = (ViewPager) mine.getView().findViewById(R.id.wallpaper_manager_pager);
		// Tab 2 of My wallpapers is the colour favourites list.
		pager.setCurrentItem(2);
		AppRun.settle(500);
		Fragment favourites = AppRun.page(mine, 2);
		ListView list = list(favourites);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("#0000FF", text(list.getChildAt(0), R.id.color_value));
		// Made again, the list still shows Blue once and follows the changes below.
		list = list(remake(mine, favourites));
		assertEquals(1, list.getAdapter().getCount());

		// Unfavoured from its dialog there, it leaves the list.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppRun.idle(500);
		dialog = (DialogFragment) mine.getChildFragmentManager().findFragmentByTag("color_dialog");
		// For a favoured colour the same button reads cancel_favorite.
		assertEquals(main.getString(R.string.cancel_favorite), text(dialog.getView(), R.id.btn_center));
		dialog.getView().findViewById(R.id.btn_center).performClick();
		AppRun.settle(500);
		// The adapter held from before the dialog must now count zero, so the list follows the
		// provider's changes without being rebuilt.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.txt_empty).getVisibility());
	}

	/** A batch that fails at its second step (here an assertion) stores none of its steps. */
	@Test
	public void aFailedBatchOfColoursStoresNone() throws Exception {
		// Inserts #000001, then asserts that #000002 exists, which fails; zero rows afterwards
		// shows the insert was rolled back.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ColorProvider.CONTENT_URI).withValue("hex", "#000001").build());
		ops.add(ContentProviderOperation.newAssertQuery(ColorProvider.CONTENT_URI).withSelection("hex = ?", new String[] {"#000002"}).withExpectedCount(1).build());
		try {
			resolver.applyBatch("com.pridelin.wallpaper.color", ops);
			fail("the assertion should fail the batch");
		} catch (OperationApplicationException expected) {
		}
		Cursor rows = resolver.query(ColorProvider.CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the drawer from the toolbar, picks an entry and returns the content fragment it shows. */
	static <T extends Fragment> T openDrawerItem(MainActivity main, int item, Class<T> type) {
		// The drawer is given 800 ms of frames to close and 500 ms more to settle the new content;
		// type.cast throws ClassCastException, failing the test, if another fragment is shown.
		AppRun.openDrawer(main);
		main.findViewById(item).performClick();
		AppRun.frames(main, 800);
		AppRun.settle(500);
		return type.cast(main.getNavigationFragment().getCurrentFragment());
	}

	/** Destroys a page's view and makes it again, as a pager does with a page it leaves; the fragment stays. */
	static Fragment remake(Fragment host, Fragment page) {
		// Both transactions commit at once, so the old view is gone before the new one is built;
		// the settle lets the rebuilt page load its list.
		host.getChildFragmentManager().beginTransaction().detach(page).commitNow();
		host.getChildFragmentManager().beginTransaction().attach(page).commitNow();
		AppRun.settle(500);
		return page;
	}

	static ListView list(Fragment colorList) {
		return (ListView) colorList.getView().findViewById(R.id.color_list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Each raw line splits on "-" into at least three parts; the name is part 1 and the hex value
	 * part 2, and only the first three parts are kept.
	 */
	static List<String[]> readRaw(Context context, int raw) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(raw), "UTF-8"));
		List<String[]> lines = new ArrayList<String[]>();
		String line;
		while ((line = in.readLine()) != null) {
			String[] f = line.split("-");
			lines.add(new String[] {f[0], f[1], f[2]});
		}
		in.close();
		return lines;
	}

	/**
	 * The selection is passed as raw SQL with no arguments; the result reads like "[#008000]" and
	 * is empty as "[]".
	 */
	static String hexes(Context context, String selection) {
		Cursor c = context.getContentResolver().query(ColorProvider.CONTENT_URI, null, selection, null, null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndex("hex")));
		}
		c.close();
		return out.toString();
	}

	/**
	 * A down and an up at the same time and point, with no move between them, acts as a tap at
	 * that point.
	 */
	static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	static Bitmap wallpaper() {
		// The system wallpaper bitmap kept by the shadow WallpaperManager; null would mean no
		// wallpaper was set, which fails the assertion.
		Bitmap bitmap = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(bitmap);
		return bitmap;
	}

	/** JPEG keeps a solid colour within a step or two per channel. */
	static void assertColor(int expected, int actual) {
		// Each channel may differ by at most 3 and alpha is not compared; for example, an expected
		// green of 128 accepts 125 to 131.
		String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 3);
		assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 3);
		assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
	}
}
