/*
 * Answers platform questions from the running API level and the system screen configuration; all
 * the version checks use the same API 11 threshold.
 */
package com.pridelin.wallpaper.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

public class DeviceUtil {

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Menus with action-bar items are used from API 11 on; older ones get the "_v9" variants. */
	public static boolean isNewApiLevel() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** True for screens of the large size class or bigger. */
	public static boolean isLargeScreen() {
		// Reads the system resources' configuration, not an activity's. The mask keeps only the
		// size-class bits, so both large and xlarge pass.
		int size = Resources.getSystem().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Toolbars are drawn in a software layer where layer types exist (API 11 on). */
	public static boolean needsSoftwareLayer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
