// Stand-in for the outside AppHook SDK (com.pridelin.sdk.wtwallpaper.AppHook), not served by any registry.
// Its callbacks take over Back for the activities that hand it on; here Back simply closes the screen.
package com.pridelin.sdk.wtwallpaper;

import android.app.Activity;
import android.content.Context;

public class AppHook {

	public static class Callbacks {

		public static void handleBack(Activity activity) {
			activity.finish();
		}

		public static void attach(Context context) {
		}
	}
}
