package com.pridelin.wallpaper;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startFromHomeTempReachesMainActivity() {
		Activity home = Robolectric.buildActivity(HomeTempActivity.class).setup().get();
		AppRun.idle(600);
		Activity launcher = AppRun.follow(home);
		assertTrue(launcher instanceof LauncherActivity);
		AppRun.idle(3000);
		Activity main = AppRun.follow(launcher);
		assertTrue(main instanceof MainActivity);
		assertNotNull(((MainActivity) main).getSupportActionBar());
	}
}
