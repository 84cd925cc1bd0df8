/*
 * Tests the wallpaper viewer by driving MainActivity from its grid, with a WallpaperManager shadow
 * that also records the last size hint. Each test makes sure the content server runs, zeroes the
 * width hint and clears storage. It then opens a page by clicking a grid cell and acts through the
 * bottom bar, the share dialog, touches and Back. Results are checked against the server's image
 * files, the shadow's system wallpaper bitmap, MediaStore rows, toasts and log lines of the share
 * targets. The helpers at the end drive the app and read device state, and most of them wait with
 * AppRun.settle after each step.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pridelin.wallpaper.http.FileDownloader;
import com.pridelin.wallpaper.fragment.ImageFragment;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.view.MyImageView2;
import com.pridelin.wtwallpaper.R;

import org.apache.http.entity.BasicHttpEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the wallpaper viewer (set as wallpaper, save, share, back), opened from the app's own start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerTest.DeviceWallpaper.class)
public class ViewerTest {

	/** The device's wallpaper service as Robolectric keeps it, plus the size hint it was last given. */
	@Implements(WallpaperManager.class)
	public static class DeviceWallpaper extends ShadowWallpaperManager {
		/**
		 * These fields are static, so every shadow in the sandbox shares them. prepare resets only
		 * hintWidth, so hintHeight can still hold the value from an earlier test.
		 */
		static int hintWidth;
		static int hintHeight;

		@Implementation
		protected void suggestDesiredDimensions(int width, int height) {
			hintWidth = width;
			hintHeight = height;
		}
	}

	@Before
	public void prepare() {
		// After the first test in this sandbox this is a no-op, and the viewer's images load from
		// that server.
		TestServer.ensureStarted();
		// Zero means no width hint has been given since this test began. The tests expect either
		// one or two screen widths.
		DeviceWallpaper.hintWidth = 0;
		AppRun.clearStorage();
	}

	/** StorageUtils fixes its folders when first loaded, so the tests of one class share them: empty them first. */
	@Test
	public void setAsWallpaperSavesToTheRollingFolderAndTheDeviceShowsTheServersPixels() throws Exception {
		MainActivity main = AppRun.startMain();
		WallPaperFragment viewer = openViewer(main, 0);
		// The test treats the fragment title as the image URL. Its last segment is the file name
		// both in the server's images folder and in the save folder.
		String name = lastSegment(main.getFragmentTitle(0));
		View page = viewer.pageViews.get(0);
		assertEquals(View.GONE, page.findViewById(R.id.wallpaper_pro).getVisibility());
		assertNotNull(((MyImageView2) page.findViewById(R.id.wallpaper_preview)).getDrawable());

		// One click both writes the file and sets the device wallpaper, and the checks below cover
		// each.
		click(viewer, R.id.set_wallpaper);
		File saved = new File(StorageUtils.wallpaperX2Dir, name);
		assertTrue(saved.isFile());
		assertSamePixels(serverImage(name), wallpaper());
		// In the default mode the hint is twice the screen width by one screen height, and
		// screen_type is 1. Single mode gives one width and 2.
		assertEquals(2 * WallpaperConfig.getScreenWidth(main), DeviceWallpaper.hintWidth);
		assertEquals(WallpaperConfig.getScreenHeight(main), DeviceWallpaper.hintHeight);
		assertEquals(1, main.getSharedPreferences("screen_type", 0).getInt("screen_type", 0));
	}

	@Test
	public void anImagePageSetsItsLocalFileAsTheWallpaper() throws Exception {
		MainActivity main = AppRun.startMain();
		// A local file path, not a URL, so this image is read from disk rather than over the
		// network.
		File file = new File("stubs/data/images/1003.png").getAbsoluteFile();
		ImageFragment page = ImageFragment.newInstance(file.getPath(), false);
		// The fragment is added by tag alone, with no container view, and committed at once so
		// that setWallpaper can run right after.
		main.getSupportFragmentManager().beginTransaction().add(page, "image").commitNow();
		AppRun.idle(300);
		page.setWallpaper();
		assertSamePixels(BitmapFactory.decodeFile(file.getPath()), wallpaper());
		assertEquals(2 * WallpaperConfig.getScreenWidth(main), DeviceWallpaper.hintWidth);
	}

	@Test
	public void saveWritesTheServersImageOnceAndAsksForAScan() throws Exception {
		MainActivity main = AppRun.startMain();
		WallPaperFragment viewer = openViewer(main, 0);
		swipeTo(viewer, 1);
		String name = lastSegment(main.getFragmentTitle(1));

		click(viewer, R.id.save_wallpaper);
		File saved = new File(StorageUtils.wallpaperX2Dir, name);
		assertEquals(main.getString(R.string.save_wallpaper_success), ShadowToast.getTextOfLatestToast());
		assertSamePixels(serverImage(name), BitmapFactory.decodeFile(saved.getPath()));
		// mediaRows counts MediaStore rows whose _data is this path, so exactly one means the file
		// was registered once.
		assertEquals(1, mediaRows(main, saved));

		// The second save must find the file and leave it alone: the modification time stays the
		// same and the already-saved toast appears.
		long written = saved.lastModified();
		click(viewer, R.id.save_wallpaper);
		assertEquals(main.getString(R.string.file_had_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(written, saved.lastModified());
	}

	@Test
	public void downloadOfAnAnswerWithoutLengthWritesTheWholeImage() throws Exception {
		byte[] image = Files.readAllBytes(new File("stubs/data/images/1001.png").toPath());
		BasicHttpEntity chunked = new BasicHttpEntity(); // no Content-Length: length -1
		chunked.setContent(new ByteArrayInputStream(image));
		// Nothing in this test saves through the app first, so the folder may not exist yet.
		File target = new File(StorageUtils.wallpaperX2Dir, "1001.png");
		target.getParentFile().mkdirs();
		// The entity reports length -1, so the check passes only if the download reads to the end
		// of the stream. A count-based stop would not do. The result must match the source byte
		// for byte.
		File saved = (File) new FileDownloader().download(chunked, (total, current, done) -> { }, target.getPath(), true);
		assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void shareHandsTheSavedFileToTheChooserAndTheSdkStandIns() throws Exception {
		MainActivity main = AppRun.startMain();
		WallPaperFragment viewer = openViewer(main, 2);
		click(viewer, R.id.save_wallpaper);
		File saved = new File(StorageUtils.wallpaperX2Dir, lastSegment(main.getFragmentTitle(2)));

		// Target 4 opens the system chooser. The ACTION_SEND it wraps must carry the saved file as
		// a file Uri.
		shareTo(main, viewer, R.id.share_tool_4);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.weibo_content)));

		// The other targets are checked only through the last line logged under each tag. Targets
		// 1 and 3 log the saved path, and target 5 logs a size.
		shareTo(main, viewer, R.id.share_tool_1);
		assertTrue(lastLog("WeChatStandIn").contains("image " + saved.getAbsolutePath()));
		shareTo(main, viewer, R.id.share_tool_3);
		assertTrue(lastLog("QQStandIn").contains("imageUrl=[" + saved.getAbsolutePath() + "]"));
		shareTo(main, viewer, R.id.share_tool_5);
		assertTrue(lastLog("WeiboStandIn").contains("image 180x320"));

		// The file gone once the dialog is open: Weibo says the share failed.
		shadowOf(main).clickMenuItem(R.id.action_share);
		AppRun.settle(1000);
		assertTrue(saved.delete());
		// The file is deleted between opening the dialog and picking the target, so shareTo, which
		// does both in one go, cannot be used here.
		viewer.shareDialog.getDialog().findViewById(R.id.share_tool_5).performClick();
		AppRun.settle(300);
		assertEquals(main.getString(R.string.share_faile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOfAnUnsavedWallpaperWritesAJpgBesideTheCacheFile() throws Exception {
		MainActivity main = AppRun.startMain();
		WallPaperFragment viewer = openViewer(main, 0);
		String url = main.getFragmentTitle(0);

		shareTo(main, viewer, R.id.share_tool_4);
		// The image was never saved, so it exists only as the disk-cache file for its URL. The
		// copy takes the URL's base name with a .jpg suffix: a URL ending in /1001.png gives
		// 1001.jpg beside the cache file.
		File cacheFile = main.getImageCache().getCache().getFileForKey(url);
		String base = lastSegment(url).substring(0, lastSegment(url).lastIndexOf('.'));
		File copy = new File(cacheFile.getParentFile(), base + ".jpg");
		assertTrue(copy.isFile());
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Sharing does not count as saving, so nothing is written to the save folder.
		assertFalse(new File(StorageUtils.wallpaperX2Dir, lastSegment(url)).exists());
	}

	@Test
	public void singleModeSavesToTheSingleFolderAndHintsOneScreenWidth() throws Exception {
		MainActivity main = AppRun.startMain();
		// After this, saves go to wallpaperX1Dir, the hint is one screen width and screen_type is
		// 2, while the default mode uses X2, two widths and 1.
		openDrawerItem(main, R.id.lv_single_item);
		WallPaperFragment viewer = openViewer(main, 0);
		String name = lastSegment(main.getFragmentTitle(0));

		click(viewer, R.id.set_wallpaper);
		assertTrue(new File(StorageUtils.wallpaperX1Dir, name).isFile());
		assertFalse(new File(StorageUtils.wallpaperX2Dir, name).exists());
		assertEquals(WallpaperConfig.getScreenWidth(main), DeviceWallpaper.hintWidth);
		assertEquals(2, main.getSharedPreferences("screen_type", 0).getInt("screen_type", 0));
	}

	@Test
	public void backClosesTheShareDialogThenUndoesTheZoomThenLeaves() throws Exception {
		MainActivity main = AppRun.startMain();
		WallPaperFragment viewer = openViewer(main, 0);

		// A single tap hides the bars, another shows them again.
		MyImageView2 image = (MyImageView2) viewer.pageViews.get(0).findViewById(R.id.wallpaper_preview);
		tap(image);
		assertFalse(main.getSupportActionBar().isShowing());
		assertEquals(View.GONE, viewer.bottomBar.getVisibility());
		tap(image);
		assertTrue(main.getSupportActionBar().isShowing());

		shadowOf(main).clickMenuItem(R.id.action_share);
		AppRun.idle(300);
		assertTrue(viewer.shareDialog.isVisible());
		// The first Back only dismisses the share dialog, and the viewer stays.
		main.onBackPressed();
		AppRun.idle(300);
		assertFalse(viewer.shareDialog.isVisible());
		assertTrue(viewer.isVisible());

		// Swiping away resets the zoom; back undoes it too before it leaves.
		image.animateZoomToCenter(2f);
		// Waits out the zoom animation before the scale is read.
		AppRun.idle(400);
		assertEquals(2f, image.getScale(), 0.01f);
		swipeTo(viewer, 1);
		assertEquals(1f, image.getScale(), 0.01f);
		swipeTo(viewer, 0);
		image.animateZoomToCenter(2f);
		AppRun.idle(400);
		// At scale 2, Back only returns the scale to 1 and keeps the viewer. The next Back leaves.
		main.onBackPressed();
		AppRun.idle(400);
		assertEquals(1f, image.getScale(), 0.01f);
		assertTrue(viewer.isVisible());

		main.onBackPressed();
		AppRun.idle(300);
		assertFalse(viewer.isVisible());
		assertTrue(main.getNavigationFragment().isVisible());
		// Leaving the viewer empties the pager's adapter.
		assertEquals(0, viewer.pager.getAdapter().getCount());
	}

	// --- driving the app ---

	/** Taps the cell at position in the shown grid (the first tab loads by itself) and returns the viewer. */
	static WallPaperFragment openViewer(MainActivity main, int position) {
		// getChildAt counts only the cells already laid out. position is therefore an index among
		// the visible cells, and it equals the adapter position only while the grid is scrolled to
		// its top.
		AppRun.settle(2500);
		GridView grid = shownGrid(main.getWindow().getDecorView());
		assertNotNull("no grid shown", grid);
		grid.getChildAt(position).performClick();
		AppRun.settle(1500);
		// The viewer is found by its id in the activity's layout and must have become visible.
		WallPaperFragment viewer = (WallPaperFragment) main.getSupportFragmentManager().findFragmentById(R.id.wallpaper_fragment);
		assertTrue(viewer.isVisible());
		return viewer;
	}

	static void swipeTo(WallPaperFragment viewer, int page) {
		viewer.pager.setCurrentItem(page);
		AppRun.settle(1500);
	}

	/** Clicks a button of the viewer's bottom bar and lets the save run. */
	static void click(WallPaperFragment viewer, int id) {
		// The buttons are looked up under the fragment's root view, where the bottom bar lives.
		viewer.rootView.findViewById(id).performClick();
		AppRun.settle(1000);
	}

	static void shareTo(MainActivity main, WallPaperFragment viewer, int target) {
		shadowOf(main).clickMenuItem(R.id.action_share);
		AppRun.settle(1000);
		// The targets are in the dialog's own window, not the activity's, so they are found
		// through getDialog().
		viewer.shareDialog.getDialog().findViewById(target).performClick();
		AppRun.settle(300);
	}

	/** A finger down and up on the view's centre, then the wait after which a tap counts as single. */
	static void tap(View view) {
		// Both events share one down time, and the up comes 50 ms later. x and y are in the view's
		// own coordinates because the events go straight to dispatchTouchEvent.
		long now = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		AppRun.idle(500);
	}

	/** Opens the drawer and picks an item; the mode changes once the drawer has slid shut. */
	static void openDrawerItem(MainActivity main, int item) {
		AppRun.openDrawer(main);
		main.findViewById(item).performClick();
		AppRun.frames(main, 800);
		AppRun.settle(500);
	}

	/**
	 * Depth-first search that returns the first GridView for which isShown holds, that is, it and
	 * all its ancestors are visible and it is attached. Grids of hidden tabs are skipped.
	 */
	static GridView shownGrid(View v) {
		if (v instanceof GridView && v.isShown()) {
			return (GridView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView grid = shownGrid(((ViewGroup) v).getChildAt(i));
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search where the first match wins. contentEquals compares characters with any
	 * CharSequence, so styled text still matches a plain string.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void clickText(Dialog dialog, String text) {
		// Throws NullPointerException when no view in the dialog shows the text.
		withText(dialog.getWindow().getDecorView(), text).performClick();
	}

	// --- what the device holds ---

	static String lastSegment(String url) {
		// Without a slash, lastIndexOf gives -1 and the whole string comes back. a/b/1001.png
		// gives 1001.png.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	static Bitmap serverImage(String name) {
		return BitmapFactory.decodeFile(new File("stubs/data/images", name).getPath());
	}

	static Bitmap wallpaper() {
		WallpaperManager manager = WallpaperManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		// Returns what the shadow stored for the system wallpaper. When nothing was set this is
		// null, which assertSamePixels rejects.
		return ((ShadowWallpaperManager) org.robolectric.shadow.api.Shadow.extract(manager)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	static void assertSamePixels(Bitmap expected, Bitmap actual) {
		assertNotNull(actual);
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		// After an exact size check, every seventh pixel in each direction is compared. A 720x1280
		// image gives 103 columns by 183 rows.
		for (int y = 0; y < expected.getHeight(); y += 7) {
			for (int x = 0; x < expected.getWidth(); x += 7) {
				assertEquals("pixel " + x + "," + y, expected.getPixel(x, y), actual.getPixel(x, y));
			}
		}
	}

	static int mediaRows(Activity activity, File file) {
		android.database.Cursor cursor = activity.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, "_data = ?", new String[] { file.getAbsolutePath() }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	static String lastLog(String tag) {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// The newest entry for the tag. This throws when the tag never logged anything.
		return logs.get(logs.size() - 1).msg;
	}
}
