package com.pridelin.wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startFromHomeTempReachesMainActivity() {
		MainActivity main = AppRun.startMain();
		assertNotNull(main.getSupportActionBar());
	}
}
