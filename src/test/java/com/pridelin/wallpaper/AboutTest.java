/*
 * Drives the app end to end against a local HTTP server that serves a data folder. It covers
 * update checks and the APK download, the About screen, feedback upload and the drawer's rows for
 * other apps. Tests that change the served data call serveCopy, which points the server at a
 * temporary copy; the @After method points it back at the original folder and deletes the copy.
 * UpdateService is built by hand, and each request reaches it with a new start id. Results are
 * observed through broadcasts, dialogs, toasts, notifications and started activities.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pridelin.wallpaper.http.UpdateService;
import com.pridelin.wallpaper.util.UpdateInfo;
import com.pridelin.wallpaper.view.CustomDialog;
import com.pridelin.wallpaper.view.ProductDialog;
import com.pridelin.wtwallpaper.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static com.pridelin.wallpaper.RecomTest.app;
import static com.pridelin.wallpaper.RecomTest.nextService;
import static com.pridelin.wallpaper.RecomTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the update check and download, About, feedback and the drawer's sister-app rows. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * The temporary copy of the served folder set by serveCopy. It stays null for tests that use
	 * the folder unchanged, so restoreServer deletes nothing for them.
	 */
	private File data;

	@After
	public void restoreServer() {
		// Always serves the original folder again, so a test that rewrote its copy cannot affect
		// the tests that run after it.
		TestServer.serve(new File("stubs/data"));
		if (data != null) {
			RecomTest.delete(data);
		}
	}

	@Test
	public void newerVersionPromptsAtStartAndInAboutAndTheApkDownloads() throws Exception {
		serveCopy();
		// Version 1.1 is above the app's own 1.0 (the About screen shows "Version 1.0"), so the
		// check must prompt.
		Files.write(new File(data, "version.properties").toPath(), "versionName=1.1\napk=wallpaper.apk\n".getBytes());
		MainActivity main = startOnline();
		// Start id 1 is the check at app start. The later onStartCommand calls reuse the same
		// service object with ids 2 to 4.
		ServiceController<UpdateService> update = Robolectric.buildService(UpdateService.class, nextService(UpdateService.class)).create();
		update.startCommand(0, 1);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(hasText(prompt.getWindow().getDecorView(), main.getString(R.string.update_info)));
		click(prompt, main.getString(R.string.update_next_time));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // checks again, but no prompt within 24 h
		AppRun.idle(100);
		update.get().onStartCommand(nextService(UpdateService.class), 0, 2);
		// A second result broadcast proves the check ran. The same latest dialog proves that it
		// did not prompt again.
		waitFor(() -> checked() == 2);
		AppRun.idle(100);
		assertSame(prompt, ShadowDialog.getLatestDialog());

		Activity about = openAbout(main);
		about.findViewById(R.id.linearLayout_check_version).performClick();
		update.get().onStartCommand(nextService(UpdateService.class), 0, 3);
		// A check requested from About has to show a new dialog even though the prompt was just
		// put off, so the wait is for any dialog other than the first one.
		waitFor(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog() != null);
		click(ShadowDialog.getLatestDialog(), about.getString(R.string.update));
		update.get().onStartCommand(nextService(UpdateService.class), 0, 4);
		// The download is written to wallpaperDir with ".apk" appended.
		File apk = new File(UpdateService.wallpaperDir + ".apk");
		waitFor(about::isFinishing);
		assertArrayEquals(Files.readAllBytes(new File(data, "apks/wallpaper.apk").toPath()), Files.readAllBytes(apk.toPath()));
		assertTrue(main.isFinishing());
		// The installer is started on the saved file itself, and About and MainActivity both
		// finish.
		assertEquals(apk.getPath(), shadowOf(app()).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void versionNamesCompareByNumber() throws Exception {
		serveCopy();
		Files.write(new File(data, "version.properties").toPath(), "versionName=1.10\napk=wallpaper.apk\n".getBytes());
		// As text, "1.10" sorts before "1.9" because '1' < '9'. As numbers, 10 > 9. The prompt is
		// expected, so the versions must be compared field by field as numbers.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
		startOnline();
		Robolectric.buildService(UpdateService.class, nextService(UpdateService.class)).create().startCommand(0, 1);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
	}

	@Test
	public void updateServedWithoutLengthIsKeptAndInstalledAndAStalledOneFails() throws Exception {
		byte[] body = Files.readAllBytes(new File("stubs/data/apks/wallpaper.apk").toPath());
		CountDownLatch release = new CountDownLatch(1);
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		chunked.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // 0: chunked, no Content-Length
			try (OutputStream out = ex.getResponseBody()) {
				// A request for /stall gets half the body and then blocks on the latch, so the
				// client waits on an open, unfinished response.
				boolean stall = ex.getRequestURI().getPath().equals("/stall");
				out.write(body, 0, stall ? body.length / 2 : body.length);
				out.flush();
				if (stall) {
					release.await(); // sends no more until the test ends
				}
			} catch (InterruptedException e) {
			}
		});
		chunked.start();
		try {
			// Port 0 above lets the system pick a free port; the real port is read back here.
			String base = "http://127.0.0.1:" + chunked.getAddress().getPort();
			UpdateInfo info = new UpdateInfo();
			info.setUrl(base + "/wallpaper.apk");
			// A direct download request: the UpdateInfo extra "_info" carries only the URL.
			Intent download = new Intent("com.pridelin.wallpaper.download.action").putExtra("_info", info);
			Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
			File apk = new File(UpdateService.wallpaperDir + ".apk");
			assertEquals(apk.getPath(), shadowOf(app()).getNextStartedActivity().getData().getPath());
			assertArrayEquals(body, Files.readAllBytes(apk.toPath()));

			// A retry request takes the URL as a plain "_url" extra instead of an UpdateInfo.
			Intent again = new Intent("com.pridelin.wallpaper.redownload.action").putExtra("_url", base + "/stall");
			Robolectric.buildService(UpdateService.class, again).create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			// The half-sent download has to end in the failure notification for this wait to
			// succeed.
			waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "下载失败，点击重新下载".equals(String.valueOf(n.tickerText))));
		} finally {
			// Releasing the latch before stopping lets the handler blocked in await return, so
			// stop does not leave it hanging.
			release.countDown();
			chunked.stop(0);
		}
	}

	@Test
	public void sameVersionNoPromptAndAboutSaysNewest() {
		// Uses the original folder, whose version equals the app's, so no prompt is expected.
		TestServer.ensureStarted();
		MainActivity main = startOnline();
		ServiceController<UpdateService> update = Robolectric.buildService(UpdateService.class, nextService(UpdateService.class)).create();
		update.startCommand(0, 1);
		waitFor(() -> checked() == 1);
		Activity about = openAbout(main);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
		about.findViewById(R.id.linearLayout_check_version).performClick();
		update.get().onStartCommand(nextService(UpdateService.class), 0, 2);
		waitFor(() -> checked() == 2);
		AppRun.idle(100);
		assertEquals(about.getString(R.string.newest_version), ShadowToast.getTextOfLatestToast());
		// No dialog at all was shown, either at start or from About.
		assertNull(ShadowDialog.getLatestDialog());
		about.findViewById(R.id.product_ykd).performClick();
		assertEquals("http://apps.example/view/12926.htm", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void feedbackReachesTheServerAndEmptyIsRefused() throws Exception {
		serveCopy();
		MainActivity main = AppRun.startMain();
		AppRun.openDrawer(main);
		main.findViewById(R.id.drawer_setting).performClick();
		Activity settings = AppRun.follow(main);
		settings.findViewById(R.id.linearLayout_feekback).performClick();
		FeedBackActivity feedback = (FeedBackActivity) AppRun.follow(settings);
		File received = new File(data, "feedback.txt");

		// With the text field still empty, sending must only show a toast. Nothing reaches the
		// server and the screen stays open.
		feedback.onOptionsItemSelected(new RoboMenuItem(R.id.send_feedback));
		AppRun.settle(300);
		assertEquals(feedback.getString(R.string.null_content), ShadowToast.getTextOfLatestToast());
		assertFalse(received.exists());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.feedback_text)).setText("壁纸很好 & more");
		// Non-ASCII text and '&' must arrive unchanged, as the tab-separated field checked below
		// shows.
		feedback.onOptionsItemSelected(new RoboMenuItem(R.id.send_feedback));
		waitFor(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.success_sug), ShadowToast.getTextOfLatestToast());
		String line = new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8);
		assertTrue(line, line.contains("\tcontent=壁纸很好 & more\tversion=1.0\tmodel="));
	}

	@Test
	public void sisterAppRowLaunchesTheAppOrShowsProductDialog() {
		ComponentName flashlight = new ComponentName("com.pridelin.flashlight", "com.pridelin.flashlight.Main");
		// Registers a launchable activity for the flashlight package, so the app sees it as
		// installed. The other rows' apps stay absent and lead to the dialog.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(flashlight);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(flashlight, launcher);
		MainActivity main = AppRun.startMain();
		AppRun.openDrawer(main);

		main.findViewById(R.id.lv_product_flash).performClick();
		assertEquals(flashlight, shadowOf(main).getNextStartedActivity().getComponent());

		Fragment nav = main.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
		main.findViewById(R.id.lv_product_ykd).performClick();
		AppRun.idle(100);
		ProductDialog dialog = (ProductDialog) nav.getChildFragmentManager().findFragmentByTag("dialog_product");
		// 3 and 1 are indexes into ProductDialog's arrays, one for each row clicked.
		assertEquals(3, dialog.getArguments().getInt("product"));
		// After dismissing, the same tag is reused, so the second lookup must find a new dialog
		// carrying the other index.
		dialog.dismiss();
		AppRun.idle(100);
		main.findViewById(R.id.lv_product_lthl).performClick(); // the same dialog, for another app
		AppRun.idle(100);
		assertEquals(1, ((ProductDialog) nav.getChildFragmentManager().findFragmentByTag("dialog_product")).getArguments().getInt("product"));
	}

	// ------------------------------------------------------------------ helpers

	/** Serves a copy of the stand-in data, in data. */
	void serveCopy() throws Exception {
		// Each call makes a new directory, and restoreServer deletes the one recorded last.
		data = Files.createTempDirectory("about-data").toFile();
		RecomTest.copy(new File("stubs/data"), data);
		TestServer.serve(data);
	}

	/** Starts the app on a device whose connectivity broadcast is sticky, as the system's is. */
	static MainActivity startOnline() {
		// A sticky broadcast reaches receivers registered later too, so the app sees a
		// connectivity change as soon as it starts listening.
		app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return AppRun.startMain();
	}

	static Activity openAbout(MainActivity main) {
		AppRun.openDrawer(main);
		main.findViewById(R.id.drawer_about).performClick();
		return AppRun.follow(main);
	}

	/** How many update-check results were broadcast. */
	static int checked() {
		// Counts the result broadcasts sent so far in this test; tests wait for this count to
		// grow.
		int n = 0;
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			if ("com.pridelin.wallpaper_find_new_version".equals(sent.getAction())) {
				n++;
			}
		}
		return n;
	}

	static void click(Dialog dialog, String text) {
		find(dialog.getWindow().getDecorView(), text).performClick();
		// Idles after the click so the dialog's handlers and dismissal run before the next step.
		AppRun.idle(100);
	}

	static boolean hasText(View view, String text) {
		return find(view, text) != null;
	}

	/**
	 * Depth-first search in layout order; it returns the first TextView whose text matches
	 * exactly, or null.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof check in the loop condition ends the search at views that have no
		// children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
