package com.pridelin.wallpaper;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

public class WidgetService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service only launches an app and then stops itself right away.
		launchGallery();
		stopSelf();
		return super.onStartCommand(intent, flags, startId);

	}
	// Tries the known gallery apps in turn until one starts.
	private void launchGallery() {

		Intent intentCamera = null;
		intentCamera = new Intent();		
		intentCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intentCamera.setAction("android.intent.action.MAIN");
        intentCamera.addCategory("android.intent.category.LAUNCHER");
		PackageManager pm=getPackageManager();

		// This replaces the intent built above, so its flags and category are not used.
		intentCamera = getPackageManager().getLaunchIntentForPackage("com.alensw.PicFolder");
		try {
			startActivity(intentCamera);
			return;
		} catch (Exception e) {
		}
		intentCamera = getPackageManager().getLaunchIntentForPackage("com.cooliris.media");
		try {
			startActivity(intentCamera);
			return;
		} catch (Exception e) {
		}
		
		intentCamera = getPackageManager().getLaunchIntentForPackage("com.google.android.gallery3d");
		try {
			startActivity(intentCamera);
			return;
		} catch (Exception e) {
		}
		
		intentCamera = getPackageManager().getLaunchIntentForPackage("com.android.gallery3d");
		try {
			startActivity(intentCamera);
			return;
		} catch (Exception e) {
		}
		
		intentCamera = getPackageManager().getLaunchIntentForPackage("com.android.gallery");
		try {
			startActivity(intentCamera);
			return;
		} catch (Exception e) {
		}
		
		intentCamera = getPackageManager().getLaunchIntentForPackage("com.miui.gallery");
		try {
			startActivity(intentCamera);
		} catch (Exception e) {
		}
		
		
		
	}
}
