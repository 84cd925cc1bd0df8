// Stand-in for the outside BackKey SDK (com.pridelin.backkey.wtwallpaper.BackKey), not served by any registry.
// Back closes the screen, or, when the activity is embedded in an ActivityGroup, goes to the parent's Back.
package com.pridelin.backkey.wtwallpaper;

import android.app.Activity;

public class BackKey {

	public static class Handler {

		public static void onBack(Activity activity) {
			Activity parent = activity.getParent();
			if (parent != null) {
				parent.onBackPressed();
			} else {
				activity.finish();
			}
		}
	}
}
