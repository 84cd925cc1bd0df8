/*
 * Briefly shown screen that measures the full screen size before opening LauncherActivity. On
 * Honeycomb and later it asks to hide the navigation bar. Once the system reports that state, it
 * stores the decor view's width, and its height if larger, in WallpaperConfig and moves on. A 500
 * ms delayed fallback also moves on. Earlier releases open LauncherActivity at once.
 */
package com.pridelin.wallpaper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wtwallpaper.R;

public class HomeTempActivity extends Activity {


	Context context;


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_layout);
		context =this;
		if (DeviceUtil.isHoneycombOrLater()) {
			try {
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if (visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
							// Posted to the handler so the sizes are read after this callback has
							// returned.
							handler.post(new Runnable() {

								@Override
								public void run() {
									WallpaperConfig.getScreenWidth(context);
									int screenHeight = WallpaperConfig.getScreenHeight(context);
									WallpaperConfig.setScreenWidth(getWindow().getDecorView().getWidth(),
											context);
									// Height only grows: a stored 1920 stays when the decor view
									// reports 1800, and 2000 replaces it.
									if (screenHeight < getWindow().getDecorView().getHeight()) {
										WallpaperConfig.setScreenHeight(getWindow().getDecorView()
												.getHeight(), context);
									}
									// Whichever of this path and the delayed fallback runs first
									// calls finish(), and the isFinishing checks stop the other
									// from starting a second LauncherActivity.
									if (!isFinishing()) {
										startActivity(new Intent(HomeTempActivity.this, LauncherActivity.class));
										finish();
									}
								}
							});
						}
					}
				});
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

				// If the visibility callback has not moved on within 500 ms, this moves on. It is
				// skipped once this screen is finishing or onDestroy has run.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!finished && !isFinishing()) {
							startActivity(new Intent(HomeTempActivity.this, LauncherActivity.class));
							finish();
						}
					}
				}, 500L);
			} catch (NoSuchMethodError e) {}
		} else {
			startActivity(new Intent(HomeTempActivity.this, LauncherActivity.class));
			finish();
		}
	}

	/**
	 * Field initialisers run before onCreate, so the handler exists when onCreate posts to it; it
	 * is bound to the main thread's looper.
	 */
	Handler handler = new Handler();
	boolean finished = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finished = true;
	}

	@Override
	public void onBackPressed() {
		// Back is handed to AppHook.Callbacks.handleBack instead of the default finish.
		com.pridelin.sdk.wtwallpaper.AppHook.Callbacks.handleBack(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
