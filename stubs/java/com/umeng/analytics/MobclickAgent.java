// Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry).
// Analytics is not wanted here: every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
