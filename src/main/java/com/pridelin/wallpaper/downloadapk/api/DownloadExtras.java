/*
 * Shared intent extra keys for the APK URL and the saved APK path.
 */
package com.pridelin.wallpaper.downloadapk.api;

public class DownloadExtras {
	public static String apkUrlKey = "APK_URL";
	public static String apkPathKey = "apk_path";
}
