/*
 * Sets up the widget's four click regions on each update. They open the launcher activity, the
 * wallpaper switch activity and the still-image camera, and send a broadcast to
 * ImageViewActivityChooser. One RemoteViews is applied to every widget id.
 */
package com.pridelin.wallpaper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.pridelin.wtwallpaper.R;

public class WidgetProvider extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		RemoteViews views = new RemoteViews(WidgetProvider.class.getPackage().getName(), R.layout.widget_layout);
		Intent launchIntent = null;
		launchIntent = new Intent();
		// The activity name is built as the package name plus ".LauncherActivity".
		launchIntent.setClassName(context.getPackageName(),context.getPackageName()+".LauncherActivity");
		launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// All three activity intents use request code 0, but they differ in component or action,
		// so they don't replace one another.
		PendingIntent pending = PendingIntent.getActivity(context, 0,launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.layout_wallpaper, pending);

        Intent switchIntent = new Intent(context, WallpaperSwitchActivity.class);
        switchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		pending = PendingIntent.getActivity(context, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.layout_change_wallpaper, pending);

		Intent intent = null;
		intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.layout_camera, pending);
		
		Intent galleryIntent =new Intent(context,ImageViewActivityChooser.class);
		// Sent as a broadcast rather than an activity start, so the target class is reached as a
		// receiver.
		pending = PendingIntent.getBroadcast(context, 0, galleryIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.layout_gallery, pending);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);


	}

}
