/*
 * Responds to a broadcast by opening a gallery app. It asks the package manager for the launch
 * intent of each name in a fixed list of gallery packages and starts the first one that starts
 * without an exception.
 */
package com.pridelin.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImageViewActivityChooser extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launcherIntent = new Intent();
		launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		launcherIntent.setAction(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		context.getPackageManager();

		// Try known gallery apps in turn until one starts
		Intent picFolderIntent = context.getPackageManager().getLaunchIntentForPackage("com.alensw.PicFolder");
		// Each attempt has its own try block, so a failure to start moves on to the next package
		// name in order.
		try {
			context.startActivity(picFolderIntent);
			return;
		} catch (Exception e) {
		}

		Intent coolirisIntent = context.getPackageManager().getLaunchIntentForPackage("com.cooliris.media");
		try {
			context.startActivity(coolirisIntent);
			return;
		} catch (Exception e) {
		}

		Intent googleGalleryIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.gallery3d");
		try {
			context.startActivity(googleGalleryIntent);
			return;
		} catch (Exception e) {
		}
		Intent gallery3dIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.gallery3d");
		try {
			context.startActivity(gallery3dIntent);
			return;
		} catch (Exception e) {
		}
		Intent galleryIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.gallery");
		try {
			context.startActivity(galleryIntent);
			return;
		} catch (Exception e) {
		}
		// 小米
		Intent miuiGalleryIntent = context.getPackageManager().getLaunchIntentForPackage("com.miui.gallery");
		// If this last package also fails, the method returns without starting anything and
		// without reporting it.
		try {
			context.startActivity(miuiGalleryIntent);
			return;
		} catch (Exception e) {
		}

	}

}
