/*
 * Static download helpers: the APK directory path, an existence check, an install launcher with
 * fallbacks, a Wi-Fi state check and a free-space query for external storage.
 */
package com.pridelin.wallpaper.downloadapk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DownloadUtils {
	public static String apkDir = Environment.getExternalStorageDirectory()
			.getPath() + "/Android/down/";
	private static String defaultFirst = "0";
	private static String defaultSecond = "0";

	public static boolean isApkExists(String fullPath) {
		// The argument is a bare name, and ".apk" is appended. "game" checks apkDir + "game.apk".
		File apkFile = new File(apkDir + fullPath + ".apk");
		return apkFile.exists();
	}

	public static void installApk(Context ctx, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		Uri uri = Uri.fromFile(new File(path));
		
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent packageIntent = new Intent();  
		// The explicit installer activity is tried first. If that launch throws, the generic
		// ACTION_VIEW intent is tried with startActivityForResult, and then with plain
		// startActivity.
		packageIntent.setClassName("com.android.packageinstaller","com.android.packageinstaller.PackageInstallerActivity");
		packageIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		try{
			
			((Activity) ctx).startActivityForResult(packageIntent, 100);
		}catch(Exception e){
			try{
				e.printStackTrace();
				((Activity) ctx).startActivityForResult(intent, 100);
			}catch(Exception e2){
				e2.printStackTrace();
				// When ctx is not an Activity, both casts throw and are caught, so this call,
				// carrying FLAG_ACTIVITY_NEW_TASK, is the one that launches.
				ctx.startActivity(intent);
			}
		}
	}

	public static boolean isWifiEnabled(Context context) {
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Only WIFI_STATE_ENABLED counts. The enabling and disabling states return false.
			if (wm != null && WifiManager.WIFI_STATE_ENABLED == wm.getWifiState()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	public static long getAvailableStorage() {
		long availableSpare = 0;
		String storageDirectory = Environment.getExternalStorageState();
		if (storageDirectory.equals(Environment.MEDIA_MOUNTED)) {
			try {
				File externalFile = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(externalFile.getPath());
				long blockSize = stat.getBlockSize();
				// Example: 1000 available blocks of 4096 bytes gives 4,096,000. An unmounted card
				// or a StatFs failure leaves the result at 0.
				availableSpare = stat.getAvailableBlocks() * blockSize;
			} catch (IllegalArgumentException ignored) {

			}
		}
		return availableSpare;
	}
}
