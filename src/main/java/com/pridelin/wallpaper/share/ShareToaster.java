/*
 * Posts a short toast through the activity's UI thread, so callers on background threads, such as
 * the QQ share callbacks, can show messages.
 */
package com.pridelin.wallpaper.share;

import android.app.Activity;
import android.widget.Toast;

public class ShareToaster {
	public static void showToastOnUiThread(final Activity act,
			final String toastText) {
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(act, toastText, Toast.LENGTH_SHORT)
						.show();

			}
		});
	}
}
