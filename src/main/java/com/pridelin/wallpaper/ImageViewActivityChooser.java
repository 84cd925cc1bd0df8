package com.pridelin.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the first gallery app from a fixed list that starts.
 */
public class ImageViewActivityChooser extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent1 = new Intent();
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent1.setAction(Intent.ACTION_MAIN);
		intent1.addCategory(Intent.CATEGORY_LAUNCHER);
		context.getPackageManager();

		// Try known gallery apps in turn until one starts
		Intent intent2 = context.getPackageManager().getLaunchIntentForPackage("com.alensw.PicFolder");
		// getLaunchIntentForPackage gives null when the package is not installed. Any exception
		// from starting it moves on to the next candidate.
		try {
			context.startActivity(intent2);
			return;
		} catch (Exception e) {
		}

		Intent intent3 = context.getPackageManager().getLaunchIntentForPackage("com.cooliris.media");
		try {
			context.startActivity(intent3);
			return;
		} catch (Exception e) {
		}

		Intent intent4 = context.getPackageManager().getLaunchIntentForPackage("com.google.android.gallery3d");
		try {
			context.startActivity(intent4);
			return;
		} catch (Exception e) {
		}
		Intent intent5 = context.getPackageManager().getLaunchIntentForPackage("com.android.gallery3d");
		try {
			context.startActivity(intent5);
			return;
		} catch (Exception e) {
		}
		Intent intent6 = context.getPackageManager().getLaunchIntentForPackage("com.android.gallery");
		try {
			context.startActivity(intent6);
			return;
		} catch (Exception e) {
		}
		// 小米
		Intent intent7 = context.getPackageManager().getLaunchIntentForPackage("com.miui.gallery");
		// This is the last candidate. If it also fails, the broadcast ends with nothing started.
		try {
			context.startActivity(intent7);
			return;
		} catch (Exception e) {
		}

	}

}
