/*
 * Robolectric tests of the drawer's recommended-apps screen and its download provider. They cover
 * two tabs that fetch app lists page by page from the TestServer, the apk download DownServer
 * runs, cancelling it, the installed and Wi-Fi rules, and batch rollback. Before each test the
 * served data is copied to a temp folder and two 24 MiB random apks are written into it. Storage
 * is mounted with free space, and earlier downloads are removed. Loading happens on real threads,
 * so waitFor polls while settling the main looper, and row scrolls a position on screen before
 * reading it.
 */
package com.pridelin.wallpaper;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelin.wallpaper.downloadapk.api.DownServer;
import com.pridelin.wallpaper.downloadapk.api.DownloadUtils;
import com.pridelin.wallpaper.fragment.RecomFragment;
import com.pridelin.wallpaper.fragment.RecomManagerFragment;
import com.pridelin.wallpaper.provider.DownLoadProvider;
import com.pridelin.wallpaper.util.DownloadInfo;
import com.pridelin.wtwallpaper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the drawer's recommended apps, their apk downloads, cancel and the Wi-Fi rule. */
@RunWith(RobolectricTestRunner.class)
public class RecomTest {
	/**
	 * Temp copy of stubs/data served during one test and deleted in restoreServer.
	 */
	private File data;

	/** The stand-in data with two large apks, so that a download takes many reads. */
	@Before
	public void serveLargeApks() throws Exception {
		data = Files.createTempDirectory("recom-data").toFile();
		copy(new File("stubs/data"), data);
		// A fixed seed gives the same apk bytes on every run.
		Random random = new Random(9);
		for (String apk : new String[] {"app01.apk", "app02.apk"}) {
			// 24 << 20 is 25,165,824 bytes per apk.
			byte[] bytes = new byte[24 << 20];
			random.nextBytes(bytes);
			Files.write(new File(data, "apks/" + apk).toPath(), bytes);
		}
		TestServer.serve(data);
		// A device with free external storage (Robolectric's StatFs reports none until told).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs takes the block count, free blocks and available blocks: 1 << 20 blocks,
		// half of them free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// apkDir may not exist yet, in which case listFiles returns null; only its direct files
		// are removed.
		File[] old = new File(DownloadUtils.apkDir).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	@After
	public void restoreServer() {
		// The shared server goes back to stubs/data before the copy is deleted, so later tests
		// find their files.
		TestServer.serve(new File("stubs/data"));
		delete(data);
	}

	@Test
	public void bothTabsListTheAppsAndOfflineShowsTheCachedPages() throws Exception {
		MainActivity main = AppRun.startMain();
		RecomManagerFragment recom = openRecom(main);
		ListView first = list(tab(recom, 0));
		// The first page holds ten apps.
		waitFor(() -> first.getAdapter().getCount() == 10);
		// The name and the version-and-size line come from the first app in the served list.
		assertEquals("天气助手", text(row(first, 0), R.id.recom_item_apk_name));
		assertEquals("Version: 1.0  0.2K", text(row(first, 0), R.id.recom_item_apk_size));
		first.setSelection(9); // scrolling to the end asks for page 2
		// Page 2 adds two more, for twelve in all.
		waitFor(() -> first.getAdapter().getCount() == 12);

		// The indicator's first child holds one view per tab, so child 1 switches to the second
		// tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) recom.getView().findViewById(R.id.recom_manager_indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		ListView second = list(tab(recom, 1));
		waitFor(() -> second.getAdapter().getCount() == 5);
		assertEquals("拼图游戏", text(row(second, 0), R.id.recom_item_apk_name));

		// Offline: the connectivity change shows Reload, and reloading falls back to the saved pages.
		TestServer.stop();
		// A null active network is what the app reads as offline when the broadcast arrives.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.idle(100);
		View reload = tab(recom, 0).getView().findViewById(R.id.reload_layer);
		assertEquals(View.VISIBLE, reload.getVisibility());
		reload.findViewById(R.id.reload).performClick();
		AppRun.settle(1500);
		// All twelve rows come back, from both saved pages, not only the first page's ten.
		assertEquals(12, first.getAdapter().getCount());
		assertEquals("天气助手", text(row(first, 0), R.id.recom_item_apk_name));
	}

	@Test
	public void aFailedLaterPageKeepsTheLoadedOnesAndATabMadeAgainHearsDownloads() throws Exception {
		StringBuilder more = new StringBuilder(); // ten more apps in the first list: three pages
		for (int i = 1; i <= 10; i++) {
			// With the first tab's twelve apps these make 22 rows, which arrive as pages of 10, 10
			// and 2.
			more.append("pic1,App ").append(i).append(",com.example.more").append(i).append(",2.0,30,0.2K,app01.png,app01.apk\n");
		}
		// Appending changes only the temp copy, so stubs/data keeps its original list.
		Files.write(new File(data, "apps.csv").toPath(), more.toString().getBytes("UTF-8"), StandardOpenOption.APPEND);
		MainActivity main = AppRun.startMain();
		RecomManagerFragment recom = openRecom(main);
		RecomFragment tab = tab(recom, 0);
		ListView list = list(tab);

		// Pages 1 and 2 load; page 3 then fails, and the list still holds pages 1 and 2.
		waitFor(() -> list.getAdapter().getCount() == 10);
		list.setSelection(9);
		waitFor(() -> list.getAdapter().getCount() == 20);
		// The server stops before the request for page 3, so that request fails.
		TestServer.stop();
		// Scrolling to the last row asks for page 3.
		list.setSelection(19);
		waitFor(() -> tab.getView().findViewById(R.id.reload_layer).getVisibility() == View.VISIBLE);
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("天气助手", text(row(list, 0), R.id.recom_item_apk_name));

		// Its view destroyed and made again, as a pager does with a page it leaves: download
		// progress still reaches its rows, and it can be destroyed again.
		FragmentManager pages = recom.getChildFragmentManager();
		// Detach and attach with commitNow destroy and rebuild the view synchronously, as a pager
		// does.
		pages.beginTransaction().detach(tab).commitNow();
		pages.beginTransaction().attach(tab).commitNow();
		ListView again = list(tab);
		waitFor(() -> again.getAdapter().getCount() == 20);
		// The download button's tag holds the row's DownloadInfo, and its apkUrl is what the
		// progress broadcast must carry to reach this row.
		String apkUrl = ((DownloadInfo) button(again, 0).getTag()).apkUrl;
		// The broadcast carries the action and the type, APK_URL and rate extras that the row
		// listens for.
		main.sendBroadcast(new Intent("down.serve.doing").putExtra("type", 3).putExtra("APK_URL", apkUrl).putExtra("rate", 42));
		AppRun.idle(100);
		assertEquals("42%", text(row(again, 0), R.id.tv_progress));
		pages.beginTransaction().detach(tab).commitNow();
		pages.beginTransaction().attach(tab).commitNow();
	}

	@Test
	public void downloadCompletesToInstallAndCancelReturnsToDownload() throws Exception {
		MainActivity main = AppRun.startMain();
		ListView list = list(tab(openRecom(main), 0));
		waitFor(() -> list.getAdapter().getCount() == 10);

		// The tap only records a start of DownServer. Robolectric does not run started services,
		// so the test builds the service from that intent and delivers the start itself.
		button(list, 0).performClick();
		ServiceController<DownServer> server = Robolectric.buildService(DownServer.class, nextService(DownServer.class)).create();
		// This is start id 1; the later taps go to the same instance as ids 2 and 3, so one
		// service handles all three commands.
		server.startCommand(0, 1);
		waitFor(() -> "Install".equals(button(list, 0).getText().toString()));
		File apk = new File(DownloadUtils.apkDir + "天气助手.apk");
		// The downloaded apk must equal the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(data, "apks/app01.apk").toPath()), Files.readAllBytes(apk.toPath()));
		String rate = text(row(list, 0), R.id.tv_progress); // the last progress shown in the row
		// Any rate from 1% up with no leading zero passes; "0%" fails.
		assertTrue(rate, rate.matches("[1-9][0-9]*%"));
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
		// On completion the installer is started from the application; a tap on Install starts it
		// from the activity instead.
		Intent installer = shadowOf(app()).getNextStartedActivity();
		assertEquals(apk.getPath(), installer.getData().getPath());

		button(list, 1).performClick();
		server.get().onStartCommand(nextService(DownServer.class), 0, 2);
		// Progress must move off 0% so that the cancel below stops a download already running; the
		// 24 MiB size keeps it running long enough.
		waitFor(() -> !"0%".equals(text(row(list, 1), R.id.tv_progress)));
		row(list, 1).findViewById(R.id.image_btn_cancel).performClick();
		// The cancel tap starts DownServer again, and that start is delivered as id 3.
		server.get().onStartCommand(nextService(DownServer.class), 0, 3);
		waitFor(() -> "取消下载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Download", button(list, 1).getText().toString());
		assertEquals(View.VISIBLE, button(list, 1).getVisibility());
		// Neither the finished apk nor the partial .temp file may remain after the cancel.
		assertFalse(new File(DownloadUtils.apkDir + "记事本.apk").exists());
		assertFalse(new File(DownloadUtils.apkDir + "记事本.temp").exists());

		// Tapping Install opens the package installer on the downloaded file.
		button(list, 0).performClick();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void installedSameVersionReadsInstalledAndWithoutWifiDownloadIsRefused() {
		installed("com.example.app03", 12); // the listed versionCode
		installed("com.example.app04", 99); // another version: still Download
		MainActivity main = AppRun.startMain();
		ListView list = list(tab(openRecom(main), 0));
		waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals("Installed", button(list, 2).getText().toString());
		// An installed row is also not clickable.
		assertFalse(button(list, 2).isClickable());
		assertEquals("Download", button(list, 3).getText().toString());

		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Wi-Fi is off and a connected mobile network is active; the tap must be refused with a
		// toast and start no service.
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		button(list, 3).performClick();
		assertEquals(main.getString(R.string.msg_no_wifi), ShadowToast.getTextOfLatestToast());
		assertEquals("Download", button(list, 3).getText().toString());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	/** A batch that fails at its second step (here an assertion) stores none of its steps. */
	@Test
	public void aFailedBatchOfDownloadRowsStoresNone() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(DownLoadProvider.CONTENT_URI).withValue("apk_address", "http://apps.example/a.apk").build());
		// No row has b.apk as its address, so this step's expected count of one fails.
		ops.add(ContentProviderOperation.newAssertQuery(DownLoadProvider.CONTENT_URI).withSelection("apk_address = ?", new String[] {"http://apps.example/b.apk"}).withExpectedCount(1).build());
		try {
			resolver.applyBatch("com.pridelin.wallpaper.download_apk", ops);
			fail("the assertion should fail the batch");
		} catch (OperationApplicationException expected) {
		}
		Cursor rows = resolver.query(DownLoadProvider.CONTENT_URI, null, null, null, null);
		// Zero rows means the insert from the first step was rolled back as well.
		assertEquals(0, rows.getCount());
		rows.close();
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the drawer from the toolbar and picks the recommended apps entry. */
	static RecomManagerFragment openRecom(MainActivity main) {
		// AppRun.frames lets the drawer and the page transition run before the fragment is looked
		// up by its "recom" tag.
		AppRun.openDrawer(main);
		main.findViewById(R.id.lv_recom_item).performClick();
		AppRun.frames(main, 1000);
		return (RecomManagerFragment) main.getSupportFragmentManager().findFragmentByTag("recom");
	}

	static RecomFragment tab(RecomManagerFragment recom, int page) {
		ViewPager pager = (ViewPager) recom.getView().findViewById(R.id.recom_manager_pager);
		// The idle gives the pager time to create its child fragments; the pager itself is used
		// only in the failure message.
		AppRun.idle(100);
		for (Fragment f : recom.getChildFragmentManager().getFragments()) {
			// Matches the child fragment whose "page" argument equals the wanted tab rather than
			// trusting the fragment order.
			if (f instanceof RecomFragment && f.getArguments().getInt("page") == page) {
				return (RecomFragment) f;
			}
		}
		throw new AssertionError("no page " + page + " of " + pager.getAdapter().getCount());
	}

	static ListView list(RecomFragment page) {
		return (ListView) page.getView().findViewById(R.id.recom_list);
	}

	/** The row view of the given position, laid out on screen. */
	static View row(ListView list, int position) {
		AppRun.idle(50);
		// getChildAt indexes only the visible children, so the position is offset by the first
		// visible one: position 12 with 9 visible first is child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			// A row off screen is scrolled into view and looked up again; it can still be null if
			// the list holds fewer rows.
			list.setSelection(position);
			AppRun.idle(50);
			row = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		return row;
	}

	static Button button(ListView list, int position) {
		return (Button) row(list, position).findViewById(R.id.recom_item_btn_download);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Registers the package with the given versionCode in the shadow package manager, which the
	 * list compares with the listed version.
	 */
	static void installed(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = "x";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The next intent that started the given service, as the platform would deliver it. */
	static Intent nextService(Class<?> service) {
		// Takes recorded service starts in order and discards those for other services until one
		// targets the given class.
		for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) {
				return next;
			}
		}
		throw new AssertionError("no start of " + service.getSimpleName());
	}

	/** Runs the app (threads in real time, the main looper alongside) until the condition holds. */
	static void waitFor(Callable<Boolean> condition) {
		try {
			// 20000 in steps of 50 allows up to 400 polls, each settling 50 ms, about 20 seconds;
			// an exception thrown by the condition becomes an AssertionError.
			for (int waited = 0; waited < 20000; waited += 50) {
				if (condition.call()) {
					return;
				}
				AppRun.settle(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	static void delete(File file) {
		// listFiles returns null for a plain file, so the recursion stops there and only deletes
		// that file.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	static void copy(File from, File to) throws Exception {
		// Copies the tree, skipping files named feedback.txt at any depth. Files.copy without a
		// replace option fails on an existing target, which the fresh temp folder avoids.
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory()) {
				copy(f, new File(to, f.getName()));
			} else if (!f.getName().equals("feedback.txt")) {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
			}
		}
	}
}
