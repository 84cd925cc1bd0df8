/*
 * Walks the app screen by screen from HomeTempActivity, saving a numbered picture of each activity
 * and asking AppRun.follow for the next one. When follow gives none, the last screen is pictured
 * once more after a further wait, and the loop ends.
 */
package com.pridelin.wallpaper;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's starter (README): starts the stand-in content server, then runs HomeTempActivity under Robolectric as a device would, follows
 * each activity it opens and saves a picture of each screen to target/screens/. Not part of the
 * test run: start it with {@code mvn -q test -Dtest=Starter}, and {@code -Ddata=<folder>} to serve another
 * data folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Starter {

	@Test
	public void start() throws Exception {
		// The data system property picks the folder. Without it the server gets stubs/data, the
		// same folder that TestServer.ensureStarted uses.
		TestServer.serve(new File(System.getProperty("data", "stubs/data")));
		AppRun.device();
		File screens = new File("target/screens");
		Activity activity = Robolectric.buildActivity(HomeTempActivity.class).setup().get();
		int shown = 0;
		while (activity != null) {
			AppRun.settle(2000);
			// The pre-increment numbers the files in the order the screens were shown, so the
			// first is 1-HomeTempActivity.png and names sort in visiting order.
			AppRun.savePicture(activity, new File(screens, (++shown) + "-" + activity.getClass().getSimpleName() + ".png"));
			AppRun.idle(3000);
			Activity next = AppRun.follow(activity);
			// With no next activity, the same screen is saved again under the next number, so the
			// set ends with the screen's state after the idle and the settle.
			if (next == null) {
				AppRun.settle(2000);
				AppRun.savePicture(activity, new File(screens, (++shown) + "-" + activity.getClass().getSimpleName() + ".png"));
			}
			activity = next;
		}
	}
}
