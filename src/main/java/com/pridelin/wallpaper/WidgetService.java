/*
 * A started, unbound service: onBind returns null. Each start launches the first gallery app it
 * finds from a fixed list of package names, then stops itself.
 */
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
		launchGallery();
		// Stops right away, because the launch attempt is the service's only work.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);

	}
	// Tries the known gallery apps in turn until one starts.
	private void launchGallery() {

		Intent galleryIntent = null;
		galleryIntent = new Intent();		
		galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		galleryIntent.setAction("android.intent.action.MAIN");
        galleryIntent.addCategory("android.intent.category.LAUNCHER");
		PackageManager pm=getPackageManager();

		// getLaunchIntentForPackage returns null when the package has no launch activity. Any
		// exception from startActivity is ignored and the next name is tried.
		galleryIntent = getPackageManager().getLaunchIntentForPackage("com.alensw.PicFolder");
		try {
			startActivity(galleryIntent);
			return;
		} catch (Exception e) {
		}
		galleryIntent = getPackageManager().getLaunchIntentForPackage("com.cooliris.media");
		try {
			startActivity(galleryIntent);
			return;
		} catch (Exception e) {
		}
		
		galleryIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.gallery3d");
		try {
			startActivity(galleryIntent);
			return;
		} catch (Exception e) {
		}
		
		galleryIntent = getPackageManager().getLaunchIntentForPackage("com.android.gallery3d");
		try {
			startActivity(galleryIntent);
			return;
		} catch (Exception e) {
		}
		
		galleryIntent = getPackageManager().getLaunchIntentForPackage("com.android.gallery");
		try {
			startActivity(galleryIntent);
			return;
		} catch (Exception e) {
		}
		
		// Last candidate. If this one fails too, no app starts and nothing is shown.
		galleryIntent = getPackageManager().getLaunchIntentForPackage("com.miui.gallery");
		try {
			startActivity(galleryIntent);
		} catch (Exception e) {
		}
		
		
		
	}
}
