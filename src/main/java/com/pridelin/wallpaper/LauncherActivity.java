/*
 * Start screen that shows the wallpaper size, then decides how the app opens. onCreate measures
 * the screen and displays the size. Each onResume checks the storage read permission; once it is
 * held, clearCacheIfNeeded starts a background cache trim and schedules networkCheckTask after 700
 * ms. A connection opens MainActivity after a further 2000 ms. Without one, a dialog offers
 * network settings, local-only browsing, or cancelling. A denied permission closes the screen.
 */
package com.pridelin.wallpaper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.NetworkUtils;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.view.CustomDialog;
import com.pridelin.wtwallpaper.R;

public class LauncherActivity extends Activity {

	private ImageView logoView;
	private Context context;
	private final int retryLimit = 4;
	/**
	 * shortDelay is the wait before the network check; longDelay is the extra wait before
	 * MainActivity opens when connected.
	 */
	private final long shortDelay = 700L;
	private final long longDelay = 2000L;
	/**
	 * Request code passed by hasStoragePermission and matched in onRequestPermissionsResult.
	 */
	private final int permissionRequestCode = 0x65;

	private Handler handler = new Handler();
	/**
	 * Runs on the main thread through handler; each outcome that leaves the screen sets
	 * WallpaperConfig.localGalleryOnly before starting MainActivity.
	 */
	private Runnable networkCheckTask = new Runnable() {

		@Override
		public void run() {
			// Any network type other than 0 counts as connected. MainActivity then opens after
			// 2000 ms with localGalleryOnly false.
			if (NetworkUtils.getNetworkType(context) != 0) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						WallpaperConfig.localGalleryOnly = false;
						startActivity(new Intent(context, MainActivity.class));
						finish();
					}
				}, longDelay);
			} else {
				CustomDialog dialog = new CustomDialog.Builder(context).setTitle(R.string.network_check)
						.setMessage(R.string.network_unavailable).setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								Intent intent = new Intent();
								// Ice Cream Sandwich and later open the general settings screen,
								// earlier releases the wireless settings.
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
									intent.setAction(android.provider.Settings.ACTION_SETTINGS);
								else
									intent.setAction(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								try {
									context.startActivity(intent);
								} catch (ActivityNotFoundException ex) {
								}
								// This choice leaves the screen open; on return, onResume runs the
								// permission check and then, through clearCacheIfNeeded, the
								// network check again.
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.setup, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// This choice opens MainActivity at once with localGalleryOnly true and
								// the TUKU extra set to true.
								WallpaperConfig.localGalleryOnly = true;
								Intent intent = new Intent(context, MainActivity.class);
								intent.putExtra("TUKU", true);
								startActivity(intent);
								dialog.dismiss();
								finish();
							}
						}).create();
				// Cancelling the dialog acts like the connected path, with localGalleryOnly false, but
				// with no delay.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						WallpaperConfig.localGalleryOnly = false;
						startActivity(new Intent(context, MainActivity.class));
						dialog.dismiss();
						finish();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				dialog.show();
			}
		}
	};
	private Boolean permissionGranted = null;
	private final String cachePrefsName = "cache_manager";
	private final String cacheSizeKey = "cache_size_position";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.launcher_activity);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		logoView = (ImageView) findViewById(R.id.logo);

		// On Honeycomb and later the stored size is shown first. The navigation bar is then
		// hidden, and the size is measured again from the decor view once the system reports that
		// state.
		if (DeviceUtil.isHoneycombOrLater()) {
			try {
				showWallpaperSize();
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if (visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
							logoView.post(new Runnable() {

								@Override
								public void run() {
									WallpaperConfig.getScreenWidth(context);

									int screenHeight = WallpaperConfig.getScreenHeight(context);
									WallpaperConfig.setScreenWidth(getWindow().getDecorView().getWidth(),
											context);
									// The stored height only grows, while the width is always
									// replaced by the decor width.
									if (screenHeight < getWindow().getDecorView().getHeight()) {
										WallpaperConfig.setScreenHeight(getWindow().getDecorView()
												.getHeight(), context);
									}
									showWallpaperSize();
								}
							});
						}
					}
				});
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} catch (NoSuchMethodError e) {
			}
		} else {
			// Earlier releases take both sizes straight from the display metrics.
			WallpaperConfig.setScreenWidth(dm.widthPixels, context);
			WallpaperConfig.setScreenHeight(dm.heightPixels, context);
			showWallpaperSize();
		}
	}

	private boolean hasStoragePermission() {
		boolean hasPermission = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Marshmallow and later a missing grant triggers the request and returns false, so
			// onResume does not go on; the answer arrives in onRequestPermissionsResult.
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, permissionRequestCode);
				hasPermission = false;
			} else {
				hasPermission = true;
			}
		} else {
			// Below Marshmallow the permission is granted at install, so this is always true.
			hasPermission = true;
		}

		return hasPermission;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case permissionRequestCode: {
			// An empty result array or a denial closes the screen; a grant continues as onResume
			// would have.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				clearCacheIfNeeded();
			} else {
				finish();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 显示实际壁纸信息
	 */
	private void showWallpaperSize() {
		TextView view = (TextView) findViewById(R.id.wallpaper_size_text);
		// The width is shown doubled next to the plain height: a stored 720 x 1280 screen shows
		// 1440 x 1280 after the label.
		view.setText(getResources().getString(R.string.logo_text_size_2) + " "
				+ String.valueOf(WallpaperConfig.getScreenWidth(context) * 2) + " x "
				+ String.valueOf(WallpaperConfig.getScreenHeight(context)));
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the permission check and network check repeat each time the
		// screen comes back.
		if (hasStoragePermission()) {
			clearCacheIfNeeded();
		}
	}
	
	private void clearCacheIfNeeded() {
		// The network check starts after 700 ms, whether or not the cache thread has finished.
		// Checks still pending from an earlier call are dropped, so only one runs.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(networkCheckTask, shortDelay);
		
		new Thread() {
			public void run() {
				// Divides twice by 1024 with integer division: 105,000,000 gives 100, which does
				// not exceed the default limit of 100, while 110,000,000 gives 104 and clears.
				long size = StorageUtils.getCacheSize() / 1024 / 1024;
				SharedPreferences preferences = getSharedPreferences("cache_manager", Context.MODE_PRIVATE);
				int cacheSizePosition = preferences.getInt("cache_size_position", 2);
				// Limits per position are 30, 50, 100 and 200, the same sizes Gallery gives its
				// disk cache; unknown positions clear nothing, though Gallery gives them 30.
				switch (cacheSizePosition) {
					case 0:
						if (size > 30) StorageUtils.clearCache();
						break;
					case 1:
						if (size > 50) StorageUtils.clearCache();
						break;
					case 2:
						if (size > 100) StorageUtils.clearCache();
						break;
					case 3:
						if (size > 200) StorageUtils.clearCache();
						break;
					default:
						break;
				}
			};
		}.start();
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// The context is passed to AppHook.Callbacks.attach only after the superclass has attached
		// it.
		com.pridelin.sdk.wtwallpaper.AppHook.Callbacks.attach(newBase);
	}
	@Override
	public void onBackPressed() {
		// Back is handed to AppHook.Callbacks.handleBack instead of the default finish.
		com.pridelin.sdk.wtwallpaper.AppHook.Callbacks.handleBack(this);
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
