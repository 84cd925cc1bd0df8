/*
 * Helpers that play the device's and the user's part, so tests can run the whole app. device
 * prepares storage and the media provider. startMain walks the start chain from HomeTempActivity
 * through LauncherActivity to MainActivity, and follow builds whichever activity another activity
 * started last. Callers run the main looper between actions with idle, frames or settle, so that
 * posted work and animations take place.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubs.media.MediaStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: does the host's part of a start, as a device would. It follows the activity that
 * the last one started, grants a runtime permission when asked (a user tapping Allow) and saves
 * pictures of screens.
 */
public class AppRun {

	/** Gives the device what Robolectric lacks: mounted storage and the media store (stand-in). */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creates the provider under the "media" authority before register is called with the
		// application.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		MediaStoreProvider.register(RuntimeEnvironment.getApplication());
	}

	/** Starts the app from its launcher activity, as a device would, and returns MainActivity. */
	public static MainActivity startMain() {
		device();
		Activity home = Robolectric.buildActivity(HomeTempActivity.class).setup().get();
		// Gives the home activity time to start the launcher before follow looks for it.
		idle(600);
		Activity launcher = follow(home);
		assertTrue(launcher instanceof LauncherActivity);
		// Gives the launcher 3000 ms of looper time to start MainActivity before following it.
		idle(3000);
		Activity main = follow(launcher);
		assertTrue(main instanceof MainActivity);
		return (MainActivity) main;
	}

	/** Lets the main looper run for the given milliseconds of device time. */
	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper for the given ms, drawing the window every 16 ms as a display does (the drawer moves on draws). */
	public static void frames(Activity activity, long millis) {
		View decor = activity.getWindow().getDecorView();
		// Bitmap sizes must be at least 1, so a window not yet laid out still gets a 1×1 canvas.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		// Draws every 16 ms of looper time: 1000 ms gives 63 draws, at t = 0, 16, …, 992.
		for (long t = 0; t < millis; t += 16) {
			idle(16);
			decor.draw(canvas);
		}
	}

	/** Opens MainActivity's drawer from the toolbar, as a user's tap does, and lets it slide open. */
	public static void openDrawer(MainActivity main) {
		main.findViewById(com.pridelin.wtwallpaper.R.id.toolbar_layout).performClick();
		frames(main, 1000);
	}

	/** The page that a fragment's pager shows at the given position (the pager adapter's tag). */
	public static android.support.v4.app.Fragment page(android.support.v4.app.Fragment host, int position) {
		for (android.support.v4.app.Fragment f : host.getChildFragmentManager().getFragments()) {
			// A page is found by the ":" + position ending of its fragment tag; the first fragment
			// that matches wins.
			if (f != null && f.getTag() != null && f.getTag().endsWith(":" + position)) {
				return f;
			}
		}
		throw new AssertionError("no page " + position + " in " + host);
	}

	/**
	 * Empties the app's storage folder. StorageUtils fixes its paths when first loaded, so the
	 * tests of one sandbox share them; each test that saves files starts from none.
	 */
	public static void clearStorage() {
		delete(new File(com.pridelin.wallpaper.util.StorageUtils.rootDir));
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a path that does not exist, which ends the
		// recursion. Children are deleted first so each directory is empty when it is removed.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Lets background work run for the given real milliseconds, running the main looper meanwhile. */
	public static void settle(long millis) {
		// Each round sleeps 50 real ms and then runs 50 ms of looper time. settle(300) does six
		// rounds.
		for (long waited = 0; waited < millis; waited += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of dropping it, and the loop carries on.
				Thread.currentThread().interrupt();
			}
			idle(50);
		}
	}

	/** Starts the next app activity that {@code from} started, or null when it started none. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Skips started intents that have no component, such as market or web links, because no
		// activity class can be built from them.
		while (next != null && next.getComponent() == null) {
			next = shadowOf(from).getNextStartedActivity();
		}
		if (next == null) {
			return null;
		}
		ComponentName component = next.getComponent();
		try {
			// asSubclass throws ClassCastException when the named class is not an Activity.
			Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			// Answers any permission request right after setup, before the test acts on the
			// screen.
			allowRequestedPermissions(activity);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers a pending runtime permission request as a user tapping Allow. */
	public static void allowRequestedPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) {
			return;
		}
		// Grants the permissions in the shadow first, so checks made during the callback see them
		// as granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		// Every result is PERMISSION_GRANTED, with one result for each requested permission.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePicture(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates any missing parent directories before the file is opened for writing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
