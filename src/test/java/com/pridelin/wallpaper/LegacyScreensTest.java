/*
 * Robolectric tests that start each older screen directly, using an explicit intent with the
 * extras it reads. Each test checks that the screen resumes and that its main view is shown and
 * filled, then drives a few taps. Files are seeded first: stub images are copied into the cache
 * folders the screens read, or saved and scanned into the media store. Pictures of each screen are
 * written under target/screens. One test swaps the static SDK-sandbox feature flags and restores
 * them in a finally block so later tests see the original object.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wtwallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.media.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older screens that nothing in the app starts (issue 12): each one, started by an explicit
 * intent with the extras its code reads, reaches onResume and shows its layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LegacyScreensTest {
	/**
	 * Output folder for AppRun.savePicture, relative to the working directory.
	 */
	private static final File SCREENS = new File("target/screens");

	/**
	 * Runs before every test; neither the server start nor AppRun.device is undone afterwards.
	 */
	@Before
	public void setUp() {
		TestServer.ensureStarted();
		AppRun.device();
	}

	@Test
	public void thumbPagesShowCachedThumbnailsOfASearch() throws Exception {
		// Thumbnails an earlier run left in the thumbnail cache (nothing in this screen downloads them).
		copyImages(new File(StorageUtils.thumbCacheX2Dir));
		// Extras go through open, which copies them onto an explicit intent for the class.
		Activity thumb = open(WallpaperThumbActivity.class, new Intent()
				.putExtra("screen_type", 1).putExtra("from", "search").putExtra("word", "landscape"));
		AppRun.settle(3000);
		View gallery = thumb.findViewById(R.id.gallery1);
		assertTrue(gallery.isShown());
		// The gallery must hold at least three entries after the 3000 ms settle.
		assertTrue(((android.widget.Gallery) gallery).getAdapter().getCount() > 2);
		AppRun.savePicture(thumb, new File(SCREENS, "legacy-thumb.png"));
	}

	@Test
	public void slideShowsTheSearchResultPager() throws Exception {
		copyImages(new File(StorageUtils.wallpaperCacheX2Dir));
		Activity slide = open(WallpaperSlideActivity.class, new Intent().putExtra("screen_type", 1)
				.putExtra("index", 0).putExtra("from", "search").putExtra("word", "landscape"));
		AppRun.settle(2000);
		assertTrue(slide.findViewById(R.id.gallery).isShown());
		// Search mode hides the search button; the first-run tip closes on a tap.
		assertEquals(View.GONE, slide.findViewById(R.id.imageButton_search).getVisibility());
		slide.findViewById(R.id.tips).performClick();
		assertEquals(View.GONE, slide.findViewById(R.id.tips).getVisibility());
		AppRun.savePicture(slide, new File(SCREENS, "legacy-slide.png"));
	}

	@Test
	public void searchShowsKeywordsAndEmbedsThumbPagesForOne() throws Exception {
		// LocalActivityManager's start asks the SDK-sandbox check, which Robolectric's package manager
		// can't answer (no system context); on a device the answer is "not a sandbox activity".
		Object deviceFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// From here until the finally block, every reader of Flags in the JVM sees the fake, with
		// the sandbox flag off.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		try {
			searchAndEmbed();
		} finally {
			ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", deviceFlags);
		}
	}

	/**
	 * Seeds the x1 thumbnail cache, opens the search screen with screen_type 2, and taps the first
	 * keyword label. It then checks that the screen's LocalActivityManager now hosts a thumbnail
	 * activity whose gallery is shown.
	 */
	private void searchAndEmbed() throws Exception {
		copyImages(new File(StorageUtils.thumbCacheX1Dir));
		SearchActivity search = (SearchActivity) open(SearchActivity.class, new Intent().putExtra("screen_type", 2));
		AppRun.settle(2000);
		LinearLayout rows = (LinearLayout) search.findViewById(R.id.label_contents);
		// The first child of label_contents is a row layout whose first child is the first label;
		// a different nesting makes these casts fail.
		TextView label = (TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0);
		AppRun.savePicture(search, new File(SCREENS, "legacy-search.png"));
		assertTrue(label.isShown());
		label.performClick();
		AppRun.settle(3000);
		// The thumbnail screen runs embedded inside SearchActivity, so it is read from the
		// LocalActivityManager rather than captured as a started intent.
		Activity embedded = search.getLocalActivityManager().getCurrentActivity();
		assertTrue(embedded instanceof WallpaperThumbActivity);
		assertTrue(embedded.findViewById(R.id.gallery1).isShown());
		AppRun.savePicture(search, new File(SCREENS, "legacy-search-results.png"));
	}

	@Test
	public void categoryListsTheTitlesAndReturnsTheTappedRow() throws Exception {
		// No settle is needed: the list's count must already equal the length of category_titles
		// right after setup.
		Activity category = open(WallpaperCategoryActivity.class, new Intent());
		ListView list = (ListView) category.findViewById(R.id.listView_category);
		String[] titles = category.getResources().getStringArray(R.array.category_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		AppRun.savePicture(category, new File(SCREENS, "legacy-category.png"));
		// Position and id are both 2, which needs at least three laid-out children. The result's
		// thumb_type echoes that position, and -1 means the extra is absent.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(category.isFinishing());
		assertEquals(2, shadowOf(category).getResultIntent().getIntExtra("thumb_type", -1));
	}

	@Test
	public void managerShowsTheSavedWallpapers() throws Exception {
		File saved = new File(StorageUtils.wallpaperX2Dir, "saved.jpg");
		saved.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/images/1001.png").toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The scan comes before open, so the file is already known when the screen first loads.
		MediaStoreProvider.scan(RuntimeEnvironment.getApplication(), saved);
		Activity manager = open(WallpaperManagerActivity.class, new Intent());
		AppRun.settle(1000);
		GridView grid = (GridView) manager.findViewById(R.id.gridview);
		assertTrue(grid.isShown());
		assertEquals(1, grid.getAdapter().getCount());
		AppRun.savePicture(manager, new File(SCREENS, "legacy-manager.png"));
		// A tap opens the slide viewer on the saved files, where delete replaces save.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// AppRun.follow gives the activity that the manager's tap started.
		Activity slide = AppRun.follow(manager);
		assertTrue(slide instanceof WallpaperSlideActivity && slide.isResumed());
		AppRun.settle(1000);
		slide.findViewById(R.id.tips).performClick();
		assertTrue(slide.findViewById(R.id.button_delete).isShown());
		AppRun.savePicture(slide, new File(SCREENS, "legacy-manager-slide.png"));
	}

	@Test
	public void managerMarksTheSelectedAndForgetsACancelledSelection() throws Exception {
		// Storage is cleared so the grid lists exactly the two files saved below.
		AppRun.clearStorage();
		File first = saved("first.jpg", "1001.png");
		File second = saved("second.jpg", "1002.png");
		Activity manager = open(WallpaperManagerActivity.class, new Intent());
		AppRun.settle(1000);
		GridView grid = (GridView) manager.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());

		// Edit starts with nothing marked; a tap marks the cell again.
		manager.findViewById(R.id.imageButton_edit).performClick();
		AppRun.idle(300);
		// The flag view's background carries the mark: null means unmarked, and any drawable means
		// marked.
		assertNull(grid.getChildAt(0).findViewById(R.id.imageView_flag).getBackground());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppRun.idle(300);
		assertNotNull(grid.getChildAt(0).findViewById(R.id.imageView_flag).getBackground());

		// Cancelled, that selection deletes nothing when the slide screen returns.
		manager.findViewById(R.id.imageButton_cancel).performClick();
		// After cancel, a tap no longer marks a cell; it opens the slide screen, which Robolectric
		// records as the next started intent instead of launching it.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent slide = shadowOf(manager).getNextStartedActivity();
		assertEquals(WallpaperSlideActivity.class.getName(), slide.getComponent().getClassName());
		// The OK result with index 1 is what the slide screen would return; both files must
		// survive because the cancelled selection is forgotten.
		shadowOf(manager).receiveResult(slide, Activity.RESULT_OK, new Intent().putExtra("index", 1));
		AppRun.settle(500);
		assertTrue(first.exists() && second.exists());
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void managerWithoutStorageSaysSoAndItsButtonsStillWork() {
		// The shadow reports removed storage for the rest of this test, yet open still requires
		// the screen to resume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity manager = open(WallpaperManagerActivity.class, new Intent());
		assertEquals(manager.getString(R.string.sdcard_not_mounted), ShadowToast.getTextOfLatestToast());
		manager.findViewById(R.id.imageButton_edit).performClick();
		manager.findViewById(R.id.button_select_all).performClick();
		// Select all with nothing listed leaves the title reading select_info formatted with 0.
		assertEquals(manager.getString(R.string.select_info, 0), ((TextView) manager.findViewById(R.id.textView_title)).getText().toString());
	}

	@Test
	public void slideFromTheManagerSetsAndKeepsADeleteAcrossARestart() throws Exception {
		AppRun.clearStorage();
		File first = saved("a.jpg", "1001.png");
		saved("b.jpg", "1002.png");
		// Built through a controller rather than open so that the test can drive pause, stop and
		// restart later. The names extra holds the saved files' names without the .jpg extension.
		ActivityController<WallpaperSlideActivity> controller = Robolectric.buildActivity(WallpaperSlideActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WallpaperSlideActivity.class).putExtra("screen_type", 1)
						.putExtra("index", 0).putExtra("from", "wallpaper_manager").putExtra("names", new String[] { "a", "b" }))
				.setup();
		Activity slide = controller.get();
		AppRun.settle(1000);
		AdapterView<?> gallery = (AdapterView<?>) slide.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		slide.findViewById(R.id.button_set).performClick();
		// The progress dialog is captured before settling so that its closing can be checked once
		// the set finishes.
		Dialog progress = ShadowDialog.getLatestDialog();
		AppRun.settle(1000);
		assertFalse(progress.isShowing());
		assertEquals(slide.getString(R.string.set_wallpaper_success), ShadowToast.getTextOfLatestToast());
		// The shadow WallpaperManager keeps the bitmap set for FLAG_SYSTEM, so a non-null bitmap
		// proves the set went through.
		assertNotNull(shadowOf(WallpaperManager.getInstance(slide)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		slide.findViewById(R.id.button_delete).performClick();
		AppRun.idle(300);
		// clickText presses the confirm dialog's button found by its OK label.
		ViewerTest.clickText(ShadowDialog.getLatestDialog(), slide.getString(R.string.ok));
		AppRun.settle(1000);
		assertFalse(first.exists());
		assertEquals(1, gallery.getAdapter().getCount());

		// Leaving and coming back keeps the list as the delete left it.
		controller.pause().stop().restart().start().resume();
		// After the controller's restart cycle the adapter must still hold one item, not the two
		// files it opened with.
		AppRun.settle(1000);
		assertEquals(1, gallery.getAdapter().getCount());
	}

	@Test
	public void cacheManagerShowsTheSizes() throws Exception {
		Activity cache = open(CacheManagerActivity.class, new Intent());
		assertTrue(cache.findViewById(R.id.textView_free_space_size).isShown());
		AppRun.savePicture(cache, new File(SCREENS, "legacy-cache.png"));
	}

	@Test
	public void galleryShowsItsTwoTabs() throws Exception {
		// This Gallery is the app's activity class in this package, not the android.widget.Gallery
		// cast used above.
		Activity gallery = open(Gallery.class, new Intent());
		AppRun.settle(1000);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
		assertTrue(pager.isShown());
		// The second page's title must be the second entry of crop_wallpaper_option.
		assertEquals(gallery.getResources().getStringArray(R.array.crop_wallpaper_option)[1], pager.getAdapter().getPageTitle(1));
		assertTrue(gallery.findViewById(R.id.grid_thumb).isShown());
		AppRun.savePicture(gallery, new File(SCREENS, "legacy-gallery.png"));
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, and the assertion fails unless
	 * the activity ended resumed. Callers pass only extras, which are merged onto a fresh explicit
	 * intent.
	 */
	private static Activity open(Class<? extends Activity> type, Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		assertTrue(activity.isResumed());
		return activity;
	}

	/** A wallpaper saved in the rolling folder and known to the media store. */
	private static File saved(String name, String image) throws Exception {
		// REPLACE_EXISTING lets a test reuse a name left by an earlier run.
		File file = new File(StorageUtils.wallpaperX2Dir, name);
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/images", image).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		MediaStoreProvider.scan(RuntimeEnvironment.getApplication(), file);
		return file;
	}

	/**
	 * Copies every file of stubs/data/images, without recursing, into folder and creates the
	 * folder first. Files of the same name are overwritten and other files are left in place.
	 */
	private static void copyImages(File folder) throws Exception {
		folder.mkdirs();
		for (File image : new File("stubs/data/images").listFiles()) {
			Files.copy(image.toPath(), new File(folder, image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
