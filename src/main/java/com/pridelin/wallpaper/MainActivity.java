/*
 * Hosts the wallpaper app's single screen: a navigation fragment, with a drawer and sub-pages,
 * swaps with a full-screen wallpaper fragment, and the toolbar title and back icon follow
 * whichever one is active. onCreate builds the shared state the fragments pull back through
 * getters: a bitmap LRU cache, two disk-backed Volley request queues, per-list item record maps
 * and a snapshot of installed packages. Back presses and toolbar taps go to the active BackHandler
 * first. Two broadcast receivers resize the image disk cache when asked and run the self-update
 * flow of version check, dialog, download service and finish.
 */
package com.pridelin.wallpaper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.cache.BitmapLruCache;
import com.pridelin.wallpaper.fragment.CategoryManagerFragment;
import com.pridelin.wallpaper.fragment.ManagerDownLoadedFragment;
import com.pridelin.wallpaper.fragment.SearchFragment;
import com.pridelin.wallpaper.http.UpdateService;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.ItemRecord;
import com.pridelin.wallpaper.util.UpdateInfo;
import com.pridelin.wallpaper.util.UpdateUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomDialog;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IWeiboHandler.Response {

	/**
	 * Disk-backed queue for wallpaper images; its cache size comes from the saved
	 * "cache_size_position" choice and can be changed at runtime by cacheSizeReceiver.
	 */
	RequestQueue imageCache;
	RequestQueue categoryCache;
	public interface TitleProvider {
		String getTitle();
	}

	/**
	 * Implemented by the fragment that currently owns the screen; returning true from handleBack
	 * consumes the press so the activity does not finish.
	 */
	public static interface BackHandler {
		boolean handleBack();
	}

	private boolean enabled = true;
	Handler handler = new Handler();
	/**
	 * Item records for the normal list and the search list are kept apart so a search cannot
	 * overwrite the main list's state; both stay null until a fragment stores a map through
	 * setPictureMap.
	 */
	private HashMap<Integer, ItemRecord> imageRecords = null;
	private HashMap<Integer, ItemRecord> searchImageRecords = null;
	public HashMap<String, BitmapDrawable> drawableCache = null;
	/**
	 * Switched between navigationFragment and wallPaperFragment by showNavigation and
	 * openWallpapers, and consulted first by onBackPressed.
	 */
	private BackHandler activeFragment;
    private TitleProvider titleProvider;
	private WallPaperFragment wallPaperFragment;
	private NavigationFragment navigationFragment;
	private ActionMode actionMode;
	private ImageView backButton;
	private TextView titleView;
	private UpdateReceiver updateReceiver;
	private Context context;
	
	/**
	 * Package name to version snapshot, filled once in onCreate; isInstalledVersion reads only
	 * this and does not query PackageManager again.
	 */
	HashMap<String, AppVersionInfo> installedPackages;
	private IWeiboShareAPI weiboApi = null;
    private IWXAPI weixinApi;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		weixinApi = WXAPIFactory.createWXAPI(MainActivity.this, "YOUR_WEIXIN_APP_ID", false);
		weiboApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		WallpaperConfig.wallpaperMode.set(1);
		initToolbar();
		loadInstalledPackages();

		// A launch from the system's set-wallpaper picker behaves like local-gallery-only mode and
		// opens drawer section 1 rather than 0.
		if (WallpaperConfig.localGalleryOnly || "android.intent.action.SET_WALLPAPER".equals(getIntent().getAction())) {
			WallpaperConfig.drawerSection.set(1);
		} else {
			WallpaperConfig.drawerSection.set(0);
		}

		Runtime.getRuntime().maxMemory();
		drawableCache = new HashMap<String, BitmapDrawable>();

		// 8M memory cache
		bitmapCache = new BitmapLruCache(8388608);

        // Default of 31457280 bytes (30 MiB), which position 0 and any unknown position keep;
        // positions 1 to 3 pick 50, 100 and 200 MiB, and an unset preference falls back to
        // position 2, i.e. 100 MiB.
        int size = 31457280;
		int sizePosition = getSharedPreferences
                ("cache_manager",
                        Activity.MODE_PRIVATE).getInt("cache_size_position", 2);
		switch (sizePosition) {
		case 0:

			break;
		case 1:
			size = 52428800;
			break;

		case 2:
			size = 104857600;
			break;

		case 3:
			size = 209715200;
			break;

		default:
			break;
		}
        System.gc();
        // Both queues store their disk caches under the external storage root, so images persist
        // between launches; the category queue gets a fixed 10 MiB.
        imageCache = Volley.newRequestQueue(this,Environment.getExternalStorageDirectory() + "/pridelin_wallpaper/cache/",
                size
				,3);
        categoryCache = Volley.newRequestQueue(this,Environment.getExternalStorageDirectory() + "/pridelin_wallpaper/category/",
                10485760
				,1);

		// The navigation fragment is declared in the layout, so it exists once setContentView has
		// run and becomes the first back handler.
		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
		activeFragment = navigationFragment;

		File file = new File(Environment.getExternalStorageDirectory() + "/pridelin_wallpaper/sare/");
		if (!file.exists()) {
			file.mkdirs();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pridelin.wallpaper.discache_size");

		registerReceiver(cacheSizeReceiver, intentFilter);
		FragmentManager fm = getSupportFragmentManager();
		// After a restore the fragment manager may bring back a fragment tagged "gallery"; it is
		// hidden so it does not sit over the navigation content.
		Fragment fragment = fm.findFragmentByTag("gallery");
		if (fragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(fragment);
			ft.commit();
		}
		String action = getIntent().getAction();
		// This is the inverse of the drawerSection test above: online mode tells the navigation
		// fragment false, while local-only or set-wallpaper launches tell it true.
		if (!WallpaperConfig.localGalleryOnly && (action == null || !action.equals("android.intent.action.SET_WALLPAPER"))) {
			navigationFragment.onNetworkChanged(false);
		} else {
			navigationFragment.onNetworkChanged(true);
		}
	}
	
	private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(DeviceUtil.needsSoftwareLayer()) {
            toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));

		titleView = (TextView)findViewById(R.id.toolbar_title);
		backButton = (ImageView)findViewById(R.id.toolbar_back);
		View toolbarView = findViewById(R.id.toolbar_layout);
		// A tap anywhere on the toolbar acts as Back when the navigation fragment is hidden or
		// shows the category manager or search page, and otherwise opens or closes the drawer.
		toolbarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (navigationFragment != null) {
					if (navigationFragment.isHidden() ||
                            navigationFragment.getCurrentFragment() instanceof CategoryManagerFragment ||
                            navigationFragment.getCurrentFragment() instanceof SearchFragment) {
						onBackPressed();

					} else {
						navigationFragment.toggleDrawer();
					}
				}
			}
		});
		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pridelin.wallpaper_find_new_version");
		intentFilter.addAction("com.pridelin.wallpaper.download.progress");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Only senders holding the UPDATE permission can deliver these actions, including the
		// connectivity broadcast used to trigger version checks.
		registerReceiver(updateReceiver, intentFilter, "com.pridelin.wallpaper.permission.UPDATE", null);
	}

	/**
	 * Reapplies the image disk cache size when the settings broadcast arrives, using the same
	 * position-to-size table as onCreate; for example, position 3 resizes the queue to 209715200
	 * bytes (200 MiB). The category queue is not touched.
	 */
	BroadcastReceiver cacheSizeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.pridelin.wallpaper.discache_size".equals(intent.getAction())) {
				int size = 31457280;
				int sizePosition =
						getSharedPreferences("cache_manager", Activity.MODE_PRIVATE).getInt("cache_size_position", 2);
				switch (sizePosition) {
				case 0:
					size = 31457280;
					break;
				case 1:
					size = 52428800;
					break;

				case 2:
					size = 104857600;
					break;

				case 3:
					size = 209715200;
					break;

				default:
                    size = 31457280;
					break;
				}
                imageCache.setCacheSize(size);

			}
		}

	};

	/**
	 * Shifts the back icon left by a third of its width over 100 ms, e.g. a 48 px icon moves 16
	 * px. On end the animation is cleared and the view's layout bounds are moved by the same
	 * offset, so the icon stays shifted without the fill-after transform.
	 */
	public void slideOutBackButton() {
		final int offset = backButton.getWidth()/3;
		TranslateAnimation translateAnimation = new TranslateAnimation(0, -offset, 0, 0.0f);
		translateAnimation.setDuration(100);
		translateAnimation.setFillAfter(true);
		translateAnimation.setInterpolator(new AccelerateInterpolator());
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				backButton.clearAnimation();
				backButton.layout(backButton.getLeft() - offset, backButton.getTop(),
						backButton.getRight() - offset, backButton.getBottom());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		backButton.startAnimation(translateAnimation);
	}

	/**
	 * Plays the reverse slide from a third of the width back to the origin, then clears the
	 * animation and reapplies the view's current bounds.
	 */
	public void slideInBackButton() {
		final int offset = backButton.getWidth()/3;
		TranslateAnimation translateAnimation = new TranslateAnimation(-offset, 0, 0, 0.0f);
		translateAnimation.setDuration(100);
		translateAnimation.setFillAfter(true);
		translateAnimation.setInterpolator(new AccelerateInterpolator());
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				backButton.clearAnimation();
				backButton.layout(backButton.getLeft(), backButton.getTop(),
						backButton.getRight(), backButton.getBottom());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		backButton.startAnimation(translateAnimation);
	}
	
	public void setTitleRes(int res) {
		titleView.setText(res);
	}

	/**
	 * True shows the drawer icon; false loads the 16 by 16 back arrow from a raw resource through
	 * MenuIconHelper.
	 */
	public void updateBackButton(boolean navigationMode) {
		if (navigationMode) {
			backButton.setImageResource(R.drawable.ic_drawer);
		} else {
			MenuIconHelper.loadIcon(this, backButton, 
					R.raw.ic_back_topbar_16px, 16, 16);
		}
	}

	BitmapLruCache bitmapCache;
	public BitmapLruCache getBitmapCache() {
		return bitmapCache;
	}
	
	public RequestQueue getImageCache() {
		return imageCache;
	}

	public RequestQueue getCategoryCache() {
		return categoryCache;
	}
	
	/**
	 * True only when the package is in the snapshot and its version code matches exactly: with 12
	 * installed, asking for 12 gives true and 13 gives false. An unknown package or an unloaded
	 * map gives false.
	 */
	public boolean isInstalledVersion(int versionCode, String packageName) {
		if (installedPackages != null) {
			AppVersionInfo version = installedPackages.get(packageName);
			if (version != null) {
				return version.versionCode == versionCode;
			}
		}
		return false;
	}

	/**
	 * Clears and refills the same map on repeat calls; entries are keyed by package name, so a
	 * later entry with the same name replaces an earlier one.
	 */
	void loadInstalledPackages() {
		if (installedPackages == null) {
			installedPackages = new HashMap<String, AppVersionInfo>();
		} else {
			installedPackages.clear();
		}
		PackageManager pm = getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo info = packageInfos.get(i);
			AppVersionInfo appVersionInfo = new AppVersionInfo();
			appVersionInfo.versionCode = info.versionCode;
			appVersionInfo.versionName = info.versionName;
			appVersionInfo.packageName = info.packageName;
			installedPackages.put(appVersionInfo.packageName, appVersionInfo);
		}
	}

	class AppVersionInfo {
		int versionCode;
		String versionName;
		String packageName;
	}

	/**
	 * Returns the search map when isSearch is true and the main map otherwise; either may be null
	 * before setPictureMap stores one.
	 */
	public HashMap<Integer, ItemRecord> getPictureMap(
			boolean isSearch) {
		if (isSearch) {
			return searchImageRecords;
		}
		return imageRecords;
	}

	public void setPictureMap(boolean isSearch,
			HashMap<Integer, ItemRecord> pictureMap) {
		if (isSearch) {
			searchImageRecords = pictureMap;
			return;
		}
		imageRecords = pictureMap;
	}

	public HashMap<String, BitmapDrawable> getDrawableCache() {
		return drawableCache;
	}

	public void setDrawableCache(HashMap<String, BitmapDrawable> cache) {
		drawableCache = cache;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void openCategory(String title, int type, int position) {
		navigationFragment.showCategory(title, type, position);
	}

	/**
	 * Switches to full-screen viewing: clears the title, shows the back arrow and the picture-view
	 * toolbar background, and makes the wallpaper fragment the back handler.
	 */
	public void openWallpapers(String mode, int category, int itemCount,
			int position) {
		titleView.setText("");
		MenuIconHelper.loadIcon(this, backButton, 
				R.raw.ic_back_topbar_16px, 16, 16);
		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.bg_actionbar_picshow));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The wallpaper fragment is looked up once here and cached; showNavigation relies on this
		// field, so it expects openWallpapers to have run before it.
		if (wallPaperFragment == null) {
			wallPaperFragment = (WallPaperFragment) fm.findFragmentById(R.id.wallpaper_fragment);
		}
		wallPaperFragment.showWallpapers(mode, itemCount, position);
		activeFragment = wallPaperFragment;
		navigationFragment.setDrawerIndicator(false);
		setSupportProgressBarIndeterminateVisibility(false);
		ft.show(wallPaperFragment);
		ft.hide(navigationFragment);
		// The navigation fragment's inner page is hidden too, so only the wallpaper fragment stays
		// visible.
		ft.hide(navigationFragment.getCurrentFragment());
		// commitAllowingStateLoss lets the switch happen after onSaveInstanceState without the
		// IllegalStateException a plain commit would throw.
		ft.commitAllowingStateLoss();
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Reverses openWallpapers: restores the navigation and its current page, hides the wallpaper
	 * viewer and reads the title back from the TitleProvider, which must already be set or
	 * getCurrentTitle throws.
	 */
	public void showNavigation() {
		Fragment fragment = navigationFragment.getCurrentFragment();
		// Category manager and search pages keep their back arrow; other pages get the drawer icon
		// back.
		if (!(fragment instanceof CategoryManagerFragment) &&
                !(fragment instanceof SearchFragment)) {
            backButton.setImageResource(R.drawable.ic_drawer);
        }

		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_actionbar));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		navigationFragment.updateDrawerIndicator();
		ft.show(navigationFragment);
		ft.show(navigationFragment.getCurrentFragment());
		ft.hide(wallPaperFragment);
		ft.commitAllowingStateLoss();
		activeFragment = navigationFragment;
		titleView.setText(getCurrentTitle());
	}
	
	public NavigationFragment getNavigationFragment() {
		return navigationFragment;
	}
	
	public void beginSelectionMode(ActionMode.Callback callback) {
		actionMode = startSupportActionMode(callback);
	}
	
	/**
	 * Returns true as soon as a mode exists, while the finish itself is posted to the UI thread
	 * and runs later, so this can be called from any thread.
	 */
	public boolean finishSelectionMode() {
		if (actionMode != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					actionMode.finish();
					actionMode = null;
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Finds the navigation fragment by id on every call and returns null when it is absent, unlike
	 * getNavigationTitle, which uses the cached field and ignores mode.
	 */
	public WallpaperItem getFragmentItem(int position) {
		FragmentManager fm = getSupportFragmentManager();
		NavigationFragment frag = 
				(NavigationFragment)fm.findFragmentById(R.id.navigation_fragment);
		if (frag != null) {
			return frag.getItemAt(position);
		}
		return null;
	}
	
	public String getFragmentTitle(int position) {
		FragmentManager fm = getSupportFragmentManager();
		NavigationFragment frag = 
				(NavigationFragment)fm.findFragmentById(R.id.navigation_fragment);
		if (frag != null) {
			return frag.getItemTitle(position);
		}
		return null;
	}
	
	public String getNavigationTitle(String mode, int position) {
		return navigationFragment.getItemTitle(position);
	}

	/**
	 * Returns the item path from the first ManagerDownLoadedFragment the fragment manager holds,
	 * or null when none is attached.
	 */
	public String queryDownloadedTitle(String mode, int position) {
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof ManagerDownLoadedFragment) {
				return ((ManagerDownLoadedFragment)fragment).getItemPath(mode, position);
			}
		}
		return null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Weibo share results come back through onNewIntent, so they are handed to the SDK before
		// the search check; the SDK reports back through onResponse.
		weiboApi.handleWeiboResponse(intent, this);
		 // Get the intent, verify the action and get the query
	    if ("android.intent.action.SEARCH".equals(intent.getAction())) {
			String query = intent.getStringExtra("query");
            SearchRecentSuggestions suggestions =
                    new SearchRecentSuggestions(this,
                            "com.pridelin.wallpaper.provider.SampleRecentSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(query, null);
	    }
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putString("param1", "test");
		startSearch("string", true, appData, false);
		return true;
	}
	
	private long lastBackPress = 0;
	@Override
	public void onBackPressed() {
		// The active fragment gets the first chance; the default Back, which finishes the
		// activity, runs only when none is set or it declines.
		if ((activeFragment == null) || !activeFragment.handleBack()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers registered in onCreate and initToolbar are unregistered here, and both
		// request queues are stopped.
		unregisterReceiver(cacheSizeReceiver);
		imageCache.stop();
		categoryCache.stop();
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
	}

	/**
	 * The title is applied right away, and the provider is kept so showNavigation can read the
	 * title again when returning from the wallpaper view.
	 */
	public void setTitleProvider(TitleProvider provider) {
        this.titleProvider = provider;
        titleView.setText(provider.getTitle());
    }

	public String getCurrentTitle() {
		return titleProvider.getTitle();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the navigation fragment.
		if (navigationFragment != null) {
			navigationFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {
		// Codes 0, 1 and 2 each show a different Weibo toast for 3.5 seconds; code 2 also appends
		// the SDK's error message, and any other code shows nothing.
		switch (baseResponse.errCode) {
		case 0:
			Toast.makeText(this, R.string.weibosdk_toast_share_success, Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, R.string.weibosdk_toast_share_canceled, Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this, getString(R.string.weibosdk_toast_share_failed) + "Error Message: " + baseResponse.errMsg, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	/**
	 * Runs the update flow: a found-version broadcast may show the dialog, a 100 percent download
	 * progress closes the activity, and any connectivity change with a non-empty local IP address
	 * starts a new version check.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.pridelin.wallpaper_find_new_version".equals(action)) {
					int type = intent.getIntExtra("_type", -1);
					UpdateInfo updateInfo = (UpdateInfo) intent.getSerializableExtra("_info");
					long lastUpdate = UpdateUtils.getLastUpdateTime(MainActivity.this.context);
					long currentUpdate = System.currentTimeMillis();
					// Only type 1 with a valid info object counts; the dialog shows when the
					// update is forced or more than 86400000 ms (24 hours) have passed since the
					// last time it was shown, and only then is that time saved again.
					if ((type == 1) && (updateInfo != null)) {
						if (updateInfo.isForced() || ((currentUpdate - lastUpdate) > 86400000L)) {
							showUpdateDialog(updateInfo);
							UpdateUtils.setLastUpdateTime(MainActivity.this.context, currentUpdate);
						}
					}
				} else if ("com.pridelin.wallpaper.download.progress".equals(action)) {
					int progress = intent.getIntExtra("progress", 0);
					if (progress == 100) {
						// The activity finishes only when the download reports exactly 100.
						finish();
					}
				} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					if (!TextUtils.isEmpty(UpdateUtils.getLocalIpAddress())) {
						requestVersionCheck();
					}
				}
			}
		}
		
	}
	
	/**
	 * A forced update gets the must-update message, has no "next time" button and cannot be
	 * cancelled with Back; an optional one can be dismissed either way.
	 */
	private void showUpdateDialog(final UpdateInfo info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(R.string.update_tips);
		builder.setMessage(info.isForced()? R.string.must_to_update : R.string.update_info);
		if (!info.isForced()) {
			builder.setNegativeButton(R.string.update_next_time, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hands the UpdateInfo to UpdateService with the download action; the service's
				// progress broadcasts later reach UpdateReceiver.
				Intent download = new Intent("com.pridelin.wallpaper.download.action");
				download.setClass(context, UpdateService.class);
				download.putExtra("_info", info);
				startService(download);
				dialog.dismiss();
			}
			}).create();
		CustomDialog dialog = builder.create();
		dialog.setCancelable(!info.isForced());
		dialog.show();
	}
		
	/**
	 * Asks UpdateService for a version check with type 1, the only type UpdateReceiver will turn
	 * into an update dialog.
	 */
	private void requestVersionCheck() {
		Intent intent = new Intent("com.pridelin.wallpaper_check_app_version_action");
		intent.setClass(context, UpdateService.class);
		intent.putExtra("_type", 1);
		startService(intent);
	}
	
}
