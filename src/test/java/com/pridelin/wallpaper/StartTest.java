/*
 * Checks the app's two ways in under Robolectric: reaching MainActivity through AppRun.startMain,
 * and starting LauncherActivity, granting the permissions it asked for while paused, then resuming
 * it.
 */
package com.pridelin.wallpaper;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startFromHomeTempReachesMainActivity() {
		MainActivity main = AppRun.startMain();
		assertNotNull(main.getSupportActionBar());
	}

	@Test
	public void grantingStorageOpensMainActivityOnce() {
		AppRun.device();
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		launcher.pause(); // the permission prompt covers the screen
		AppRun.allowRequestedPermissions(launcher.get());
		launcher.resume();
		AppRun.idle(3000);
		int mains = 0;
		// Reads every started intent until the queue is empty, so that a second MainActivity start
		// is counted and not left queued.
		for (Intent next; (next = shadowOf(launcher.get()).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
				mains++;
			}
		}
		assertEquals(1, mains);
	}
}
