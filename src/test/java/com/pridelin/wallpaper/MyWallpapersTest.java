/*
 * Robolectric tests of the My wallpapers screen, reached through MainActivity's drawer. They cover
 * its pager of rolling, single and colour tabs, selection with delete and share, import through
 * the camera or gallery and a crop app, and the viewer's set, contact photo and delete actions.
 * Wallpapers come from saving them in the viewer (saveInViewer) or from copying stub images and
 * scanning them into the media store. Results are read from grids, media-store row counts, toasts
 * and intents that the shadow activity records instead of launching. ViewerTest.DeviceWallpaper is
 * installed as the wallpaper shadow.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pridelin.wallpaper.fragment.ColorListFragment;
import com.pridelin.wallpaper.fragment.ManagerDownLoadedFragment;
import com.pridelin.wallpaper.fragment.WallPaperBaseFragment;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wtwallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.media.MediaStoreProvider;

import static com.pridelin.wallpaper.ViewerTest.assertSamePixels;
import static com.pridelin.wallpaper.ViewerTest.clickText;
import static com.pridelin.wallpaper.ViewerTest.lastSegment;
import static com.pridelin.wallpaper.ViewerTest.mediaRows;
import static com.pridelin.wallpaper.ViewerTest.openDrawerItem;
import static com.pridelin.wallpaper.ViewerTest.openViewer;
import static com.pridelin.wallpaper.ViewerTest.wallpaper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: My wallpapers (saved rolling and single wallpapers, colours tab, selection, delete, share, import). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerTest.DeviceWallpaper.class)
public class MyWallpapersTest {

	/**
	 * Storage is cleared before each test, so grids list only what that test saves.
	 */
	@Before
	public void prepare() {
		TestServer.ensureStarted();
		AppRun.clearStorage();
	}

	@Test
	public void savedWallpapersAppearNewestFirstAndSelectionDeletesRowAndFile() throws Exception {
		// first is saved before second, so second is the newer one and comes first in the
		// newest-first rolling grid.
		MainActivity main = AppRun.startMain();
		File first = saveInViewer(main, 0);
		File second = saveInViewer(main, 1);
		// Page 0 of the returned fragment's pager is the rolling tab.
		ManagerDownLoadedFragment tuku = openMyWallpapers(main);

		WallPaperBaseFragment rolling = (WallPaperBaseFragment) AppRun.page(tuku, 0);
		GridView grid = grid(rolling);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(second.getAbsolutePath(), rolling.getWallpaper(0).url);
		assertEquals(first.getAbsolutePath(), rolling.getWallpaper(1).url);

		// A long press starts selection with that cell; a tap adds another, a second tap drops it.
		grid.getChildAt(0).performLongClick();
		// Selection is shown by the selection_menu view, which exists only while selecting; the
		// final assertion expects it gone.
		AppRun.idle(300);
		TextView info = (TextView) main.findViewById(R.id.selection_menu);
		assertEquals(main.getString(R.string.select_info, 1), info.getText().toString());
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imageView_flag).getVisibility());
		grid.getChildAt(1).performClick();
		assertEquals(main.getString(R.string.select_info, 2), info.getText().toString());
		grid.getChildAt(1).performClick();
		assertEquals(main.getString(R.string.select_info, 1), info.getText().toString());

		// Delete asks first, then removes the selected row and its file and ends the selection.
		main.findViewById(R.id.local_gallary_del).performClick();
		AppRun.idle(300);
		clickText(ShadowDialog.getLatestDialog(), main.getString(R.string.ok));
		// The delete runs on a worker thread; the list changes on the UI thread, with its grid.
		Thread.sleep(1000);
		// This runs before settling, so a list that changed without its adapter being updated
		// would show as a count mismatch here.
		assertEquals(grid.getCount(), rolling.getItemCount());
		AppRun.settle(1000);
		assertFalse(second.exists());
		// mediaRows counts the media-store rows with this file's path; zero means the row was
		// removed along with the file.
		assertEquals(0, mediaRows(main, second));
		assertTrue(first.exists());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(first.getAbsolutePath(), rolling.getWallpaper(0).url);
		assertEquals(null, main.findViewById(R.id.selection_menu));
	}

	@Test
	public void withNoneSavedTheTabsShowTheirEmptyTextAndTheColourTabShows() throws Exception {
		MainActivity main = AppRun.startMain();
		ManagerDownLoadedFragment tuku = openMyWallpapers(main);
		// The fragment's title is the title_wallpapermanager string.
		assertEquals(main.getString(R.string.title_wallpapermanager), tuku.getTitle());
		ViewPager pager = (ViewPager) tuku.getView().findViewById(R.id.wallpaper_manager_pager);
		// Three pages: rolling, single and colours.
		assertEquals(3, pager.getAdapter().getCount());

		// Both file tabs show no_download_image when nothing is saved.
		assertEmptyText(main.getString(R.string.no_download_image), AppRun.page(tuku, 0));
		pager.setCurrentItem(1);
		AppRun.settle(500);
		assertEmptyText(main.getString(R.string.no_download_image), AppRun.page(tuku, 1));

		pager.setCurrentItem(2);
		AppRun.settle(500);
		Fragment colours = AppRun.page(tuku, 2);
		assertTrue(colours instanceof ColorListFragment);
		// The colours tab is a ColorListFragment created with favorite set to true in its
		// arguments.
		assertTrue(colours.getArguments().getBoolean("favorite"));
		assertTrue(colours.getView().isShown());

		// Without external storage a reload (any media change) says so.
		pager.setCurrentItem(0);
		AppRun.settle(300);
		// The storage state changes first, so the reload that the notification starts sees no
		// storage.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		AppRun.settle(300);
		assertEmptyText(main.getString(R.string.sdcard_not_found), AppRun.page(tuku, 0));
	}

	@Test
	public void importGoesThroughTheCropAppIntoTheTabsFolderAndList() throws Exception {
		MainActivity main = AppRun.startMain();
		ManagerDownLoadedFragment tuku = openMyWallpapers(main);

		// Camera, on the rolling tab: the photo goes to the crop app for twice the screen width.
		shadowOf(main).clickMenuItem(R.id.action_image);
		// Entry 0 of import_wallpaper_option is the camera route and entry 1 the gallery route.
		AppRun.idle(300);
		clickText(ShadowDialog.getLatestDialog(), main.getResources().getStringArray(R.array.import_wallpaper_option)[0]);
		Intent capture = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera result carries no data; the crop request that follows reads the photo from
		// temp.jpg in external storage.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		Intent rollingCrop = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")), rollingCrop.getData());
		// The rolling tab crops to twice the screen width, so a 1080 px screen asks for 2160. The
		// single tab below asks for one width.
		assertEquals(2 * WallpaperConfig.getScreenWidth(main), rollingCrop.getIntExtra("outputX", 0));
		assertEquals(new File(StorageUtils.wallpaperX2Dir),
				new File(((Uri) rollingCrop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getParentFile());
		// Cancelling the crop ends the camera route before any file reaches the list.
		shadowOf(main).receiveResult(rollingCrop, Activity.RESULT_CANCELED, null);

		// Gallery, on the single tab, through to the end.
		ViewPager pager = (ViewPager) tuku.getView().findViewById(R.id.wallpaper_manager_pager);
		pager.setCurrentItem(1);
		AppRun.settle(500);

		// A picture the gallery knows of.
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "holiday.png");
		picture.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/images/1003.png").toPath(), picture.toPath());
		// Scanning gives the picture a media-store row, which contentUri needs to find its id.
		MediaStoreProvider.scan(main, picture);

		shadowOf(main).clickMenuItem(R.id.action_image);
		AppRun.idle(300);
		clickText(ShadowDialog.getLatestDialog(), main.getResources().getStringArray(R.array.import_wallpaper_option)[1]);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the picture's content URI, as a gallery app would return it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contentUri(main, picture)));

		// The crop app gets the picture and one screen's size, and writes its output where it is told.
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(contentUri(main, picture), crop.getData());
		assertEquals(WallpaperConfig.getScreenWidth(main), crop.getIntExtra("outputX", 0));
		File output = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(StorageUtils.wallpaperX1Dir), output.getParentFile());
		// The test acts as the crop app: it writes 1004.png to the output path, then returns OK
		// with an empty intent.
		Files.copy(new File("stubs/data/images/1004.png").toPath(), output.toPath());
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		AppRun.settle(1000);

		// One media-store row for the output shows that the app scanned the cropped file itself.
		assertEquals(1, mediaRows(main, output));
		WallPaperBaseFragment single = (WallPaperBaseFragment) AppRun.page(tuku, 1);
		assertEquals(1, grid(single).getAdapter().getCount());
		assertEquals(output.getAbsolutePath(), single.getWallpaper(0).url);
	}

	@Test
	public void aSavedWallpaperOpensLocallySetsFromItsFileAndIsDeletedThroughMore() throws Exception {
		MainActivity main = AppRun.startMain();
		File first = saveInViewer(main, 0);
		File second = saveInViewer(main, 1);
		ManagerDownLoadedFragment tuku = openMyWallpapers(main);
		// Cell 1 holds first, the older save, because the grid is newest first.
		WallPaperFragment viewer = openViewer(main, 1);
		assertEquals("rolling", viewer.mode);
		// The save button is hidden because the viewer opened on a file already in My wallpapers.
		assertEquals(View.GONE, viewer.rootView.findViewById(R.id.save_wallpaper).getVisibility());

		// Set: from the file itself; the loading dialog stays until the system reports the change.
		viewer.rootView.findViewById(R.id.set_wallpaper).performClick();
		AppRun.idle(100);
		// The shadow's wallpaper must match the saved file pixel for pixel.
		assertSamePixels(BitmapFactory.decodeFile(first.getPath()), wallpaper());
		// The shadow records the desired-width hint; a rolling wallpaper asks for twice the screen
		// width.
		assertEquals(2 * WallpaperConfig.getScreenWidth(main), ViewerTest.DeviceWallpaper.hintWidth);
		assertTrue(viewer.loadingDialog.isShowing());
		// The test sends the system broadcast itself; the loading dialog stays open until this
		// broadcast arrives.
		main.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		AppRun.idle(100);
		assertEquals(main.getString(R.string.wallpaper_updated), ShadowToast.getTextOfLatestToast());
		assertFalse(viewer.loadingDialog.isShowing());

		// More > contact photo hands a copy of the picture to the contacts app.
		more(main, R.id.action_image_set_contacts);
		// The copy is made off the UI thread, hence the settle before reading the started intent.
		AppRun.settle(1000);
		Intent attach = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// The attach intent targets the contacts package, and its data path must name an existing
		// file.
		assertEquals("com.android.contacts", attach.getPackage());
		assertTrue(new File(attach.getData().getPath()).isFile());

		// More > delete, confirmed: the row and the file go and the viewer has one page less.
		more(main, R.id.action_delete_image);
		clickText(ShadowDialog.getLatestDialog(), main.getString(R.string.ok));
		AppRun.settle(1000);
		assertFalse(first.exists());
		assertEquals(0, mediaRows(main, first));
		// The viewer drops from two pages to one, and the rolling grid below shrinks to one as
		// well.
		assertEquals(1, viewer.pager.getAdapter().getCount());
		assertEquals(1, grid(AppRun.page(tuku, 0)).getAdapter().getCount());
		assertTrue(second.exists());
	}

	@Test
	public void withNoFileBehindTheViewerShareSaysSoAndBackStillLeaves() throws Exception {
		MainActivity main = AppRun.startMain();
		saveInViewer(main, 0);
		saveInViewer(main, 1);
		ManagerDownLoadedFragment tuku = openMyWallpapers(main);
		WallPaperFragment viewer = openViewer(main, 0);
		// The tabs behind the viewer turn to the colours, whose page holds no files.
		((ViewPager) tuku.getView().findViewById(R.id.wallpaper_manager_pager)).setCurrentItem(2);
		AppRun.settle(500);
		shadowOf(main).clickMenuItem(R.id.action_share);
		AppRun.idle(300);
		// No file is behind the viewer, so share shows the file_no_exists toast instead of
		// starting anything.
		assertEquals(main.getString(R.string.file_no_exists), ShadowToast.getTextOfLatestToast());

		// A delete rebuilds the pages, now with no file behind them; back still closes the viewer.
		more(main, R.id.action_delete_image);
		clickText(ShadowDialog.getLatestDialog(), main.getString(R.string.ok));
		AppRun.settle(1000);
		assertEquals(1, viewer.pager.getAdapter().getCount());
		main.onBackPressed();
		AppRun.idle(300);
		// Back hides the viewer and shows the navigation fragment again.
		assertFalse(viewer.isVisible());
		assertTrue(main.getNavigationFragment().isVisible());
	}

	@Test
	public void shareOfTheSelectionSendsOneFileOrAllAndCancelEndsIt() throws Exception {
		MainActivity main = AppRun.startMain();
		File first = saveInViewer(main, 0);
		File second = saveInViewer(main, 1);
		ManagerDownLoadedFragment tuku = openMyWallpapers(main);
		GridView grid = grid(AppRun.page(tuku, 0));

		// Cell 0 is second, the newest save, which is why the single share below carries second.
		grid.getChildAt(0).performLongClick();
		AppRun.idle(300);
		main.findViewById(R.id.local_gallary_share).performClick();
		// Share starts a chooser whose EXTRA_INTENT extra holds the actual send intent.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(second), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The count button drops down "select all".
		TextView option = selectionPopup(main);
		assertEquals(main.getString(R.string.tuku_actionmode_select_all), option.getText().toString());
		option.performClick();
		assertEquals(main.getString(R.string.select_info, 2), ((TextView) main.findViewById(R.id.selection_menu)).getText().toString());
		main.findViewById(R.id.local_gallary_share).performClick();
		send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With two files selected, the share becomes ACTION_SEND_MULTIPLE with one stream URI per
		// file.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		assertTrue(streams.contains(Uri.fromFile(first)) && streams.contains(Uri.fromFile(second)));

		// With all selected it offers "cancel", which ends the selection.
		option = selectionPopup(main);
		assertEquals(main.getString(R.string.tuku_actionmode_select_cancel), option.getText().toString());
		option.performClick();
		AppRun.idle(300);
		assertEquals(null, main.findViewById(R.id.selection_menu));
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageView_flag).getVisibility());
	}

	/** Taps the selection count button and returns the entry of the popup it drops down. */
	static TextView selectionPopup(MainActivity main) {
		// The popup opens as a separate window, so it is looked up in the newest view the
		// window-manager shadow holds, not in the activity's view tree.
		main.findViewById(R.id.selection_menu).performClick();
		AppRun.idle(300);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		return (TextView) windows.get(windows.size() - 1).findViewById(R.id.selection_popup_menu);
	}

	@Test
	public void openedAsTheSystemsWallpaperChooserItShowsMyWallpapersAndFollowsMediaChanges() throws Exception {
		AppRun.device();
		// Started with ACTION_SET_WALLPAPER, as the system's wallpaper chooser does; My wallpapers
		// is then the current navigation fragment with no drawer step.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SET_WALLPAPER)).setup().get();
		AppRun.settle(1000);
		ManagerDownLoadedFragment tuku = (ManagerDownLoadedFragment) main.getNavigationFragment().getCurrentFragment();
		GridView grid = grid(AppRun.page(tuku, 0));
		assertEquals(0, grid.getAdapter().getCount());

		File arrived = new File(StorageUtils.wallpaperX2Dir, "arrived.png");
		// The file is scanned but the tab is told to reload explicitly, and its list starts empty
		// because storage was cleared.
		Files.copy(new File("stubs/data/images/1004.png").toPath(), arrived.toPath());
		MediaStoreProvider.scan(main, arrived);
		// A reload runs on a worker thread; the list changes on the UI thread, with its grid.
		WallPaperBaseFragment rolling = (WallPaperBaseFragment) AppRun.page(tuku, 0);
		rolling.reload();
		Thread.sleep(1000);
		// The same check as in the delete test: right after the worker finishes, the grid and the
		// fragment's list agree.
		assertEquals(grid.getCount(), rolling.getItemCount());
		AppRun.settle(1000);
		assertEquals(1, grid.getAdapter().getCount());

		// With its view destroyed and built again, its pages' items are still found.
		tuku.getFragmentManager().beginTransaction().detach(tuku).commitNow();
		// Detaching and attaching with commitNow destroys and rebuilds the view synchronously, and
		// getItemInfo(0) must still find the entry.
		tuku.getFragmentManager().beginTransaction().attach(tuku).commitNow();
		AppRun.settle(1000);
		assertEquals(arrived.getAbsolutePath(), tuku.getItemInfo(0).url);
	}

	// --- driving the app ---

	/** Opens the viewer on the shown grid's cell, saves it, goes back and returns the saved file. */
	static File saveInViewer(MainActivity main, int position) {
		// The saved file is named after the last segment of the fragment title at that position,
		// inside the viewer's savePath. The back press returns to the grid so that the next call
		// can open another cell.
		WallPaperFragment viewer = openViewer(main, position);
		ViewerTest.click(viewer, R.id.save_wallpaper);
		File saved = new File(viewer.savePath, lastSegment(main.getFragmentTitle(position)));
		assertTrue(saved.isFile());
		main.onBackPressed();
		AppRun.idle(300);
		return saved;
	}

	static ManagerDownLoadedFragment openMyWallpapers(MainActivity main) {
		// The result is cast to ManagerDownLoadedFragment, so a ClassCastException means another
		// screen is showing after the one-second settle.
		openDrawerItem(main, R.id.lv_tuku_item);
		AppRun.settle(1000);
		return (ManagerDownLoadedFragment) main.getNavigationFragment().getCurrentFragment();
	}

	/** Picks an entry of the viewer's More popup. */
	static void more(MainActivity main, int entry) {
		// The More popup is its own window, so the entry is looked up in the newest window rather
		// than in the activity.
		shadowOf(main).clickMenuItem(R.id.action_more);
		AppRun.idle(300);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		windows.get(windows.size() - 1).findViewById(entry).performClick();
		AppRun.idle(300);
	}

	static GridView grid(Fragment page) {
		// Both file tabs lay out their grid under grid_thumb.
		return (GridView) page.getView().findViewById(R.id.grid_thumb);
	}

	static void assertEmptyText(String text, Fragment page) {
		// The empty text must be visible and must read the expected string.
		TextView empty = (TextView) page.getView().findViewById(R.id.txt_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(text, empty.getText().toString());
	}

	static Uri contentUri(Activity activity, File file) {
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "_data = ?", new String[] { file.getAbsolutePath() }, null);
		assertTrue(cursor.moveToFirst());
		long id = cursor.getLong(0);
		cursor.close();
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}
}
