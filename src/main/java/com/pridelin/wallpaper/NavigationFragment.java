/*
 * Hosts the navigation drawer and swaps the main content among the wallpaper list, category,
 * search, local gallery (tuku), recommendation and colour fragments inside content_frame. Drawer
 * row clicks only queue a mode number and close the drawer; the drawer-closed callback then calls
 * selectMode, which writes the shared WallpaperConfig drawerSection and wallpaperMode values and
 * calls one of the show methods. Each show method commits a transaction and records the new
 * fragment in currentFragment and activeListener, which later drive back handling, item lookups,
 * the title and onActivityResult. A connectivity receiver, registered in onCreate, publishes
 * network state to WallpaperConfig and to RefreshListener fragments, and onNetworkChanged lets a
 * caller force the content to match a network change. Back presses go first to the search view,
 * then the active child, then the drawer, with a timed double press that leaves the press
 * unhandled.
 */
package com.pridelin.wallpaper;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.wallpaper.fragment.CategoryManagerFragment;
import com.pridelin.wallpaper.fragment.ColorsPage;
import com.pridelin.wallpaper.fragment.FragmentCleaner;
import com.pridelin.wallpaper.fragment.ManagerDownLoadedFragment;
import com.pridelin.wallpaper.fragment.RecomManagerFragment;
import com.pridelin.wallpaper.fragment.RefreshListener;
import com.pridelin.wallpaper.fragment.ScreenFragment;
import com.pridelin.wallpaper.fragment.SearchFragment;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.search.MySearchSuggestionAdapter;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.view.ProductDialog;
import com.pridelin.wtwallpaper.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves both as the drawer host and as the activity's back handler; its handleBack offers each
 * press to activeListener before the drawer logic runs.
 */
public class NavigationFragment extends Fragment implements AdapterView.OnItemClickListener, MainActivity.BackHandler {

	private MainActivity activity;
	private DrawerLayout drawerLayout;
	private View drawerView;
	/**
	 * Drawer rows. selectedItemView is the row last given item_selector_bg, so a click can reset
	 * just that row to item_normal_bg before highlighting the new one.
	 */
	private View recomItemView, tukuItemView, rollingItemView, singleItemView, colorItemView, selectedItemView, ringtoneItemView, settingItemView, aboutItemView;
	/**
	 * Rows that open another app through openProductApp instead of changing the content.
	 */
	private View lthlProductView, ringtoneProductView, ykdProductView, flashProductView;
	private ActionBarDrawerToggle drawerToggle;
	private ArrayAdapter<String> drawerAdapter;
	
	/**
	 * Copied from WallpaperConfig.localGalleryOnly in onCreate; when true the fragment starts in
	 * mode 2 (tuku) rather than 0 (rolling).
	 */
	private boolean isWallpaperMode = false;
	private boolean keepQuery = false;
	private String title = "--";
	private Fragment currentFragment;
	
	/**
	 * Child that gets a back press after the search view. showCategory and search set it to their
	 * new fragment, switchFragment sets it to the target when that is a BackHandler, and the other
	 * show methods clear it.
	 */
	private MainActivity.BackHandler activeListener;
	/**
	 * List position recorded by showCategory and handed to the next ScreenFragment built by
	 * switchFragment as cate_position, after which it is reset to 0.
	 */
	private int categoryPosition =  0;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means none since
	 * the drawer last closed.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Mode number as listed on selectMode (0 rolling up to 4 colour). onDrawerClosed compares a
	 * queued mode against it, so choosing the mode that is already active does not rebuild the
	 * content.
	 */
	private int currentMode = 0;

	ProductDialog productDialog;

	MenuItem searchMenuItem;
	SearchView searchView;
	
	private ConnectivityManager connectivityManager;
	private NetworkInfo activeNetworkInfo;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to MainActivity as host; any other activity makes it throw
        // ClassCastException here.
        activity = (MainActivity) getActivity();
        isWallpaperMode = WallpaperConfig.localGalleryOnly;
        // When only the local gallery is used, the fragment opens in tuku mode, and onCreateView
        // highlights the tuku row to match.
        if (isWallpaperMode) {
        	currentMode = 2;
        }
        title = isWallpaperMode 
        		? activity.getResources().getString(R.string.title_wallpapermanager) 
                : activity.getResources().getString(R.string.title_rolling);
        // connectivityReceiver gets connectivity broadcasts from here on; the matching
        // unregisterReceiver call is in onDestroyView.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(connectivityReceiver, intentFilter);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Force the overflow menu even on devices with a hardware menu key
		try {
			// The platform's cached menu-key flag is cleared through reflection; any failure, such
			// as the field being absent on a release, is swallowed and the default menu behaviour
			// stays.
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		// Inflated without a parent, so the container's layout params are not applied to the root;
		// the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.navigation_fragment, null);
		drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerView = view.findViewById(R.id.drawer_layer);
        if (DeviceUtil.isNewApiLevel()) {
        }
        View productLayout = view.findViewById(R.id.liantu_work_layout);
        ykdProductView = productLayout.findViewById(R.id.lv_product_ykd);
        lthlProductView = productLayout.findViewById(R.id.lv_product_lthl);
        ringtoneProductView = productLayout.findViewById(R.id.lv_product_ringtone);
        flashProductView = productLayout.findViewById(R.id.lv_product_flash);
        rollingItemView = view.findViewById(R.id.lv_rolling_item);
        singleItemView = view.findViewById(R.id.lv_single_item);
        tukuItemView = view.findViewById(R.id.lv_tuku_item);
        recomItemView = view.findViewById(R.id.lv_recom_item);
        colorItemView = view.findViewById(R.id.lv_color_item);
        // After onCreate currentMode is 0 or 2, so only the rolling or the tuku row can start
        // highlighted; the single, recommendation and colour rows always start normal.
        if (currentMode == 0) {
            rollingItemView.setBackgroundResource(R.drawable.item_selector_bg);
            tukuItemView.setBackgroundResource(R.drawable.item_normal_bg);
            selectedItemView = rollingItemView;
        } else {
            rollingItemView.setBackgroundResource(R.drawable.item_normal_bg);
            tukuItemView.setBackgroundResource(R.drawable.item_selector_bg);
            selectedItemView = tukuItemView;
        }
        singleItemView.setBackgroundResource(R.drawable.item_normal_bg);
        recomItemView.setBackgroundResource(R.drawable.item_normal_bg);
        colorItemView.setBackgroundResource(R.drawable.item_normal_bg);
        ringtoneItemView = view.findViewById(R.id.drawer_ringtone);
        settingItemView = view.findViewById(R.id.drawer_setting);
        aboutItemView = view.findViewById(R.id.drawer_about);
        // The toggle both drives the home indicator and defers mode changes: clicks only queue a
        // mode in pendingModeValues, and the content swap runs here once the drawer has fully
        // closed.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				// Resetting the timer makes the double-press exit in handleBack start over each
				// time the drawer is opened again.
				lastBackPressTime = 0;
				activity.slideInBackButton();
				// The content fragment supplies the title again; currentFragment must implement
				// TitleProvider here or the cast throws.
				activity.setTitleProvider((MainActivity.TitleProvider) currentFragment);
				// Only the first queued value counts, and the list is emptied before switching.
				// Example: rolling is active (currentMode 0), the user taps the tuku row and the
				// drawer closes; pending holds "2", 2 differs from 0, so currentMode becomes 2 and
				// selectMode(2) shows the tuku fragment. Tapping rolling while rolling is active
				// queues "0", which equals currentMode and is dropped.
				if (pendingModeValues.size() > 0) {
					int mode = Integer.valueOf(pendingModeValues.get(0));
					pendingModeValues.clear();
					if (currentMode != mode) {
						currentMode = mode;
						selectMode(mode);
					}
				}
		        super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// While the drawer is open the back button slides out and the app name replaces
				// the content title; onDrawerClosed reverses both.
				activity.slideOutBackButton();
				activity.setTitleRes(R.string.app_name);
			    super.onDrawerOpened(drawerView);
			}
			
		};
		// syncState aligns the indicator with the drawer's present state before the toggle starts
		// receiving drawer events as listener.
		drawerToggle.syncState();
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setFocusableInTouchMode(false);
		
		// 设置icon
		ImageView itemIv = (ImageView) view.findViewById(R.id.iv_rolling_item);
		MenuIconHelper.setIcon(activity, itemIv, com.pridelin.wtwallpaper.R.raw.ic_wallpaper_double_24, Color.parseColor("#231815"), Color.parseColor("#d4d4d4"), 24, 24);
		
		itemIv = (ImageView) view.findViewById(R.id.iv_single_item);
		MenuIconHelper.setIcon(activity, itemIv, com.pridelin.wtwallpaper.R.raw.ic_wallpaper_single_24, Color.parseColor("#231815"), Color.parseColor("#d4d4d4"), 24, 24);
		
		itemIv = (ImageView) view.findViewById(R.id.iv_color_item);
		MenuIconHelper.setIcon(activity, itemIv, com.pridelin.wtwallpaper.R.raw.ic_color_lens_24px, Color.parseColor("#231815"), Color.parseColor("#d4d4d4"), 24, 24);
		
		itemIv = (ImageView) view.findViewById(R.id.iv_tuku_item);
		MenuIconHelper.setIcon(activity, itemIv, com.pridelin.wtwallpaper.R.raw.ic_collections_24px, Color.parseColor("#231815"), Color.parseColor("#d4d4d4"), 24, 24);
	
		itemIv = (ImageView) view.findViewById(R.id.iv_recom_item);
		MenuIconHelper.setIcon(activity, itemIv, com.pridelin.wtwallpaper.R.raw.ic_whatshot_24px, Color.parseColor("#231815"), Color.parseColor("#d4d4d4"), 24, 24);
		
		itemIv = (ImageView) view.findViewById(R.id.iv_setting_item);
		MenuIconHelper.setIcon(activity, itemIv, com.pridelin.wtwallpaper.R.raw.ic_settings_18px, Color.parseColor("#231815"), Color.parseColor("#a0a0a0"), 18, 18);
		itemIv = (ImageView) view.findViewById(R.id.iv_about_item);
		MenuIconHelper.setIcon(activity, itemIv, com.pridelin.wtwallpaper.R.raw.ic_info_18px, Color.parseColor("#231815"), Color.parseColor("#a0a0a0"), 18, 18);
		// Every row, product rows included, goes through drawerClickListener, which dispatches on
		// the view id.
		ringtoneItemView.setOnClickListener(drawerClickListener);
		settingItemView.setOnClickListener(drawerClickListener);
		aboutItemView.setOnClickListener(drawerClickListener);
		rollingItemView.setOnClickListener(drawerClickListener);
		singleItemView.setOnClickListener(drawerClickListener);
		tukuItemView.setOnClickListener(drawerClickListener);
		recomItemView.setOnClickListener(drawerClickListener);
		colorItemView.setOnClickListener(drawerClickListener);
		ykdProductView.setOnClickListener(drawerClickListener);
		ringtoneProductView.setOnClickListener(drawerClickListener);
		lthlProductView.setOnClickListener(drawerClickListener);
		flashProductView.setOnClickListener(drawerClickListener);
		// Without this call the framework would not invoke onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		return view;
	}
    
    Handler handler = new Handler();
    
    /**
     * An available network always switches to mode 2 and shows the tuku fragment. A lost network
     * switches to mode 0 and shows the non-single screen fragment. null is passed, so no old
     * fragment is explicitly removed.
     */
    public void onNetworkChanged(boolean available) {
    	if (available) {
    		// The tuku row is highlighted directly here, bypassing the pending-mode queue and
    		// onDrawerClosed.
    		currentMode = 2;
    		// reset item status
    		if (currentMode == 2) {
                rollingItemView.setBackgroundResource(R.drawable.item_normal_bg);
                tukuItemView.setBackgroundResource(R.drawable.item_selector_bg);
                selectedItemView = tukuItemView;
            } else {
                rollingItemView.setBackgroundResource(R.drawable.item_selector_bg);
                tukuItemView.setBackgroundResource(R.drawable.item_normal_bg);
                selectedItemView = rollingItemView;
            }
    		// replace in showTukuFragment still takes out whatever fragment occupies
    		// content_frame.
    		showTukuFragment(null);
    	} else {
    		// Going offline forces rolling mode: drawerSection 0 and wallpaperMode 1 are the same
    		// values selectMode(0) writes, and the highlight moves from whichever row was selected
    		// to the rolling row.
    		currentMode = 0;
    		WallpaperConfig.drawerSection.set(0);
    		WallpaperConfig.wallpaperMode.set(1);
    		selectedItemView.setBackgroundResource(R.drawable.item_normal_bg);
    		selectedItemView = rollingItemView;
    		selectedItemView.setBackgroundResource(R.drawable.item_selector_bg);
    		showScreenFragment(null, 1);
    	}
    }
	
	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    	// drawerSection is 1, 3 or 4 only in the tuku, recommend and colour modes (see
    	// selectMode). These modes get no menu at all, and super is skipped as well.
    	if (WallpaperConfig.drawerSection.get() == 1 || WallpaperConfig.drawerSection.get() == 3 || WallpaperConfig.drawerSection.get() == 4) {
    	    return;
    	}
    	// From Honeycomb on the main menu is used; older devices get menu_v9 and an explicitly
    	// drawn icon for the overflow item.
    	if (DeviceUtil.hasHoneycomb()) {
    		activity.getMenuInflater().inflate(R.menu.main, menu);
    	} else {
    		activity.getMenuInflater().inflate(R.menu.menu_v9, menu);
    		MenuIconHelper.setMenuIcon(activity, menu.findItem(R.id.action_more), R.raw.ic_more_24px, 24, 24);
    	}
		MenuItem menuItem = menu.findItem(R.id.action_search);
		MenuIconHelper.setMenuIcon(activity, menuItem, R.raw.ic_search_24px, 24, 24);
		// Kept so selectMode, handleBack and the search callbacks can collapse the action view
		// later; searchView is set in the next call, so both are assigned together.
		searchMenuItem = menuItem;
    	// Runs on every menu creation, so the hint and listeners are rebuilt from the current
    	// wallpaperMode each time the menu is recreated.
    	setupSearchView(menuItem);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The toggle gets the home button first; a true result means it opened or closed the
    	// drawer.
    	if (drawerToggle.onOptionsItemSelected(item)) {
    		return true;
    	}
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search item is consumed without further work because its SearchView action
                // view does the searching.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

	@Override
    public void onDestroyView() {
    	super.onDestroyView();
    	if (productDialog != null)
    		productDialog.dismiss();
    	// Pairs with the registerReceiver call in onCreate.
    	activity.unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the content fragment when there is one, otherwise to the default fragment
        // handling.
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void setupSearchView(final MenuItem menuItem) {
    	// The menu item's action view must be the support SearchView, or the cast fails.
    	searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
	    TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
	    textView.setHintTextColor(Color.parseColor("#FFBBBBBB"));
	    textView.setTextSize(18);
	    SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
	    // Searchable info comes from the host activity's component, so suggestions follow what is
	    // declared for that activity.
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
	    searchView.setSuggestionsAdapter(new MySearchSuggestionAdapter(activity, searchView, searchManager.getSearchableInfo(activity.getComponentName())));
	    // wallpaperMode is 1 in rolling mode and 2 in single mode (set in selectMode). The hint
	    // follows it.
	    if (WallpaperConfig.wallpaperMode.get() == 1)
	        searchView.setQueryHint(activity.getResources().getString(R.string.query_hint_rolling));
	    else
	        searchView.setQueryHint(activity.getResources().getString(R.string.query_hint_single));
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        @Override
	        public boolean onQueryTextSubmit(String query) {
	            // Null or empty queries are neither stored nor searched, yet the view still
	            // collapses and an open drawer still closes.
	            if (query != null && query.length() > 0) {
	                // Queries are saved under this authority in queries-only mode, so they can be
	                // offered again through the suggestion adapter.
	                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity, "com.pridelin.wallpaper.provider.SampleRecentSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
	                suggestions.saveRecentQuery(query, null);
	                search(query);
	            }
	            if (searchMenuItem != null) {
	            	MenuItemCompat.collapseActionView(searchMenuItem);
	            }
	            if (drawerLayout.isDrawerOpen(drawerView)) {
    	            drawerLayout.closeDrawers();
    			}
	            // Returning true marks the submission as handled, so SearchView does not launch
	            // its own search intent.
	            return true;
	        }

	        @Override
	        public boolean onQueryTextChange(String newText) {
	            return true;
	        }

	    });
	    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
            	// false keeps the default behaviour when a suggestion is only highlighted.
            	return false;
            }
            @Override
            public boolean onSuggestionClick(int position) {
				if (searchView.getSuggestionsAdapter().getCursor() != null) {
					// The adapter's cursor is expected to sit on the clicked row; convertToString
					// turns that row into the query text, and a null result does nothing.
					CharSequence result = searchView.getSuggestionsAdapter().convertToString(searchView.getSuggestionsAdapter().getCursor());
					if (result != null) {
						String query = result.toString();
		                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity, "com.pridelin.wallpaper.provider.SampleRecentSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		                suggestions.saveRecentQuery(query, null);
		                search(result.toString());
		                if (searchMenuItem != null) {
			            	MenuItemCompat.collapseActionView(searchMenuItem);
			            }
		                if (drawerLayout.isDrawerOpen(drawerView)) {
	    	            	drawerLayout.closeDrawers();
	    	            }
					}
				}
				// false is returned even after a search, so SearchView's default suggestion-click
				// handling also runs.
				return false;
            }
        });
	    // The view starts collapsed to its icon, and suggestion refinement buttons are off.
	    searchView.setIconifiedByDefault(true);
	    searchView.setQueryRefinementEnabled(false);
    }

    /**
     * @param mode
     * 					2: single wallpapers, otherwise rolling wallpapers
     */
    public void showScreenFragment(Fragment fragment, int mode) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The outgoing fragment's filters are cleared before it is removed.
        if (fragment instanceof FragmentCleaner) 
        	((FragmentCleaner) fragment).clearFilters(null);
        if (fragment != null)
        	transaction.remove(fragment);
        Bundle bundle = new Bundle();
        // showScreenFragment passes default_item 1, whereas switchFragment passes 0 together with
        // cate_position.
        bundle.putInt("default_item", 1);
        // Example: selectMode(1) calls this with mode 2, so is_single is true; selectMode(0)
        // passes 1, giving false.
        bundle.putBoolean("is_single", mode == 2);
        ScreenFragment screenFragment = (ScreenFragment) ScreenFragment.instantiate(activity, ScreenFragment.class.getName());
        screenFragment.setArguments(bundle);
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        // The tag "main" lets showRecomFragment, showColorFragment and switchFragment's callers
        // find this fragment later.
        transaction.replace(R.id.content_frame, screenFragment, "main");
        transaction.commit();
        System.gc();
        // currentFragment and activeListener change right after commit, although the committed
        // transaction itself runs later on the main thread.
        currentFragment = screenFragment;
        activeListener = null;
    }

    public void showTukuFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Fragment.instantiate creates the fragment through its public no-argument constructor; no
        // arguments bundle is attached.
        ManagerDownLoadedFragment tukuFragment = (ManagerDownLoadedFragment) ManagerDownLoadedFragment.instantiate(activity, ManagerDownLoadedFragment.class.getName());
        if (fragment instanceof FragmentCleaner) 
        	((FragmentCleaner) fragment).clearFilters(null);
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.replace(R.id.content_frame, tukuFragment, "tuku");
        if (fragment != null)
        	transaction.remove(fragment);
        transaction.commit();
        System.gc();
        currentFragment = tukuFragment;
        activeListener = null;
    }
    
    public void showRecomFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Besides the passed fragment, any fragment still tagged "main", such as a screen fragment
        // hidden under a search, also has its filters cleared and is removed in the same
        // transaction.
        RecomManagerFragment recomFragment = new RecomManagerFragment();
        if (fragment instanceof FragmentCleaner) 
        	((FragmentCleaner) fragment).clearFilters(null);
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.replace(R.id.content_frame, recomFragment, "recom");
        ScreenFragment screenFragment = (ScreenFragment) fragmentManager.findFragmentByTag("main");
        if (screenFragment != null) {
        	screenFragment.clearFilters(null);
        	transaction.remove(screenFragment);
        }
        transaction.remove(fragment);
        transaction.commit();
        System.gc();
        currentFragment = recomFragment;
        activeListener = null;
    }
    
    public void showColorFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Same sequence as showRecomFragment, with a new ColorsPage tagged "color" as the content.
        ColorsPage colorsPage = new ColorsPage();
        if (fragment instanceof FragmentCleaner) 
        	((FragmentCleaner) fragment).clearFilters(null);
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.replace(R.id.content_frame, colorsPage, "color");
        ScreenFragment screenFragment = (ScreenFragment) fragmentManager.findFragmentByTag("main");
        if (screenFragment != null) {
        	screenFragment.clearFilters(null);
        	transaction.remove(screenFragment);
        }
        transaction.remove(fragment);
        transaction.commit();
        System.gc();
        currentFragment = colorsPage;
        activeListener = null;
    }
    
    // request via category
    public void showCategory(String key , int category, int position) {
        // Stored so switchFragment can reopen the screen list at this position when the category
        // view is left.
        categoryPosition = position;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // updateBackButton(false) is called while a category or search view is shown;
        // switchFragment calls it with true when one of them is left.
        activity.updateBackButton(false);
        CategoryManagerFragment categoryFragment = new CategoryManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("search_or_category", false);
        bundle.putInt("category", category);
        bundle.putString("category_title", key);
        categoryFragment.setArguments(bundle);
        // Only a FragmentCleaner is removed explicitly here; replace takes out any other fragment
        // in content_frame.
        if (currentFragment instanceof FragmentCleaner) {
        	((FragmentCleaner) currentFragment).clearFilters(null);
        	transaction.remove(currentFragment);
        }
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.replace(R.id.content_frame, categoryFragment, "category");
        transaction.show(categoryFragment);
        transaction.commit();
        System.gc();
        currentFragment = categoryFragment;
        // The category fragment becomes the back handler and the drawer indicator is turned off,
        // so both back and the home button stop reaching the drawer until another fragment takes
        // over.
        activeListener = categoryFragment;
        setDrawerIndicator(false);
    }
    
    public void search(String keyword) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A search started from an open search view only updates its keyword; the transaction
        // begun above is never committed, so nothing is added.
        if (currentFragment instanceof SearchFragment) {
            SearchFragment searchFragment = (SearchFragment) currentFragment;
            searchFragment.setKeyword(keyword);
        } else {
            // A new search fragment is added on top while the previous content is hidden, not
            // removed, and handed over through setCurrentFragment; switchFragment's non-null
            // branch can show such a hidden fragment again.
            activity.updateBackButton(false);
            SearchFragment searchFragment = new SearchFragment();
            searchFragment.setCurrentFragment(currentFragment);
            Bundle bundle = new Bundle();
            // is_single follows wallpaperMode: 2 is single mode.
            bundle.putBoolean("is_single", WallpaperConfig.wallpaperMode.get() == 2);
            bundle.putString("keyword", keyword);
            searchFragment.setArguments(bundle);
            transaction.setCustomAnimations(R.anim.fade_in, 0);
            transaction.add(R.id.content_frame, searchFragment, "search");
            transaction.show(searchFragment);
            transaction.hide(currentFragment);
            transaction.commit();
            System.gc();
            currentFragment = searchFragment;
            activeListener = searchFragment;
            setDrawerIndicator(false);
        }
    }

    /**
     * Leaves `from` for `to`: a null `to` builds a fresh ScreenFragment tagged "main", otherwise
     * `to`, which must already be in the manager, is shown and becomes current. `from` is removed
     * in both cases in the same transaction.
     */
    public void switchFragment(Fragment from, Fragment to) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (from instanceof FragmentCleaner) 
        	((FragmentCleaner) from).clearFilters(null);
        // Leaving a category or search view restores the back button; if the target is itself a
        // category view the branch below turns it off again.
        if (from instanceof CategoryManagerFragment || from instanceof SearchFragment) {
        	activity.updateBackButton(true);
        }
        if (to == null) {
            ScreenFragment screenFragment = (ScreenFragment) Fragment.instantiate(activity, ScreenFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putInt("default_item", 0);
            bundle.putBoolean("is_single", WallpaperConfig.wallpaperMode.get() == 2);
            // Example: after showCategory(key, c, 7), cate_position is 7 here and categoryPosition
            // drops back to 0, so a later switch without an intervening category passes 0.
            bundle.putInt("cate_position", categoryPosition);
            categoryPosition = 0;
            screenFragment.setArguments(bundle);
            transaction.setCustomAnimations(R.anim.fade_in, 0);
            transaction.replace(R.id.content_frame, screenFragment, "main");
            currentFragment = screenFragment;
        } else {
            transaction.setCustomAnimations(R.anim.fade_in, 0);
            transaction.show(to);
            currentFragment = to;
            if (currentFragment instanceof CategoryManagerFragment) {
            	activity.updateBackButton(false);
            }
            if (currentFragment instanceof MainActivity.TitleProvider) {
        		activity.setTitleProvider((MainActivity.TitleProvider) currentFragment);
        	}
        }
        transaction.remove(from);
        transaction.commit();
        // Back handling moves to the target when it implements BackHandler; otherwise handleBack
        // goes straight from the search view to the drawer logic.
        if (to instanceof MainActivity.BackHandler)
            activeListener = (MainActivity.BackHandler) to;
        else
            activeListener = null;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
    
    /**
     * Queue holding at most one mode number as a String, parsed in onDrawerClosed; each producer
     * clears it before adding.
     */
    ArrayList<String> pendingModeValues = new ArrayList<String>();
    /**
     * @param mode
     *      0 rolling
     *      1 single
     *      2 tuku
     *      3 recommend
     *      4 color
     */
    public void selectMode(int mode) {
    	// An expanded search view is collapsed first, whatever the mode.
    	if (searchMenuItem != null) {
    		MenuItemCompat.collapseActionView(searchMenuItem);
    	}
        switch (mode) {
        // Modes 0 and 1 share drawerSection 0 and differ only in wallpaperMode (1 or 2), which the
        // search hint, search and switchFragment read; keepQuery is reset only in these two cases.
        case 0:
        	keepQuery = false;
        	WallpaperConfig.drawerSection.set(0);
            WallpaperConfig.wallpaperMode.set(1);
            if (searchView != null)
                searchView.setQueryHint(activity.getResources().getString(R.string.query_hint_rolling));
            showScreenFragment(currentFragment, 1);
            break;
        case 1:
        	keepQuery = false;
        	WallpaperConfig.drawerSection.set(0);
            WallpaperConfig.wallpaperMode.set(2);
            if (searchView != null)
                searchView.setQueryHint(activity.getResources().getString(R.string.query_hint_single));
            showScreenFragment(currentFragment, 2);
            break;
        // Modes 2, 3 and 4 set drawerSection to 1, 3 and 4, which makes onCreateOptionsMenu skip
        // the menu, and leave wallpaperMode as it was. A value outside 0 to 4 does nothing beyond
        // the collapse.
        case 2:
        	WallpaperConfig.drawerSection.set(1);
        	showTukuFragment(currentFragment);
        	break;
        case 3:
        	WallpaperConfig.drawerSection.set(3);
        	showRecomFragment(currentFragment);
        	break;
        case 4:
        	WallpaperConfig.drawerSection.set(4);
        	showColorFragment(currentFragment);
        	break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A list click queues the position as the next mode only when it differs from the
        // adapter's selected row, then marks it selected; the switch itself still waits for
        // onDrawerClosed.
        drawerLayout.closeDrawers();
        activity.finishSelectionMode();
        if (position != ((DrawerAdapter) drawerAdapter).getSelected()) {
        	pendingModeValues.clear();
        	pendingModeValues.add(String.valueOf(position));
        }
        ((DrawerAdapter) drawerAdapter).setSelected(position);
        drawerAdapter.notifyDataSetChanged();
    }
    
    /**
     * Mode rows queue their mode number, end any selection mode in the activity and close the
     * drawer; setting and about start activities, and product rows pass a fixed index to
     * openProductApp.
     */
    View.OnClickListener drawerClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lv_rolling_item:
				pendingModeValues.clear();
				pendingModeValues.add(String.valueOf(0));
				activity.finishSelectionMode();
				drawerLayout.closeDrawers();
				// The highlight moves at click time, before the mode check in onDrawerClosed, so
				// tapping the active row only re-highlights it.
				selectedItemView.setBackgroundResource(R.drawable.item_normal_bg);
				selectedItemView = rollingItemView;
				selectedItemView.setBackgroundResource(R.drawable.item_selector_bg);
				break;
			case R.id.lv_single_item:
				pendingModeValues.clear();
				pendingModeValues.add(String.valueOf(1));
				activity.finishSelectionMode();
				drawerLayout.closeDrawers();
				selectedItemView.setBackgroundResource(R.drawable.item_normal_bg);
				selectedItemView = singleItemView;
				selectedItemView.setBackgroundResource(R.drawable.item_selector_bg);
				break;
			case R.id.lv_color_item:
				pendingModeValues.clear();
				pendingModeValues.add(String.valueOf(4));
				activity.finishSelectionMode();
				drawerLayout.closeDrawers();
				selectedItemView.setBackgroundResource(R.drawable.item_normal_bg);
				selectedItemView = colorItemView;
				selectedItemView.setBackgroundResource(R.drawable.item_selector_bg);
				break;
			case R.id.lv_tuku_item:
				pendingModeValues.clear();
				pendingModeValues.add(String.valueOf(2));
				activity.finishSelectionMode();
				drawerLayout.closeDrawers();
				selectedItemView.setBackgroundResource(R.drawable.item_normal_bg);
				selectedItemView = tukuItemView;
				selectedItemView.setBackgroundResource(R.drawable.item_selector_bg);
				break;
			case R.id.lv_recom_item:
				pendingModeValues.clear();
				pendingModeValues.add(String.valueOf(3));
				activity.finishSelectionMode();
				drawerLayout.closeDrawers();
				selectedItemView.setBackgroundResource(R.drawable.item_normal_bg);
				selectedItemView = recomItemView;
				selectedItemView.setBackgroundResource(R.drawable.item_selector_bg);
				break;
			case R.id.drawer_setting:
				// These rows start an activity and close the drawer without queuing any mode.
				startActivity(new Intent(getActivity(), SettingActivity.class));
				drawerLayout.closeDrawers();
				break;
			case R.id.drawer_about:
				startActivity(new Intent(getActivity(), AboutActivity.class));
				drawerLayout.closeDrawers();
				break;
			case R.id.lv_product_ykd:
				// Product indices 3, 1, 0 and 2 match the switch in openProductApp and become the
				// "product" argument of ProductDialog.
				openProductApp(3);
				break;
			case R.id.lv_product_lthl:
				openProductApp(1);
				break;
			case R.id.lv_product_ringtone:
				openProductApp(0);
				break;
			case R.id.lv_product_flash:
				openProductApp(2);
				break;
			}
		}
	};
	
	/**
	 * Brings another app forward: a running task whose top activity belongs to the mapped package
	 * is moved to the front, otherwise the app's launch intent is started, and if that fails
	 * ProductDialog is shown with the same index. Index 0 to 3 picks a fixed package name; any
	 * other index leaves it null.
	 */
	private void openProductApp(int index) {
		String packageName;
		switch (index) {
		case 0:
			packageName = "com.pridelin.ringtones";
			break;
		case 1:
			packageName = "com.liantu.exchangerate";
			break;
		case 2:
			packageName = "com.pridelin.flashlight";
			break;
		case 3:
			packageName = "com.manyou.yunkandian";
			break;
		default:
			packageName = null;
			break;
		}
		ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 running tasks are inspected and only the package of each task's top activity
        // is compared; a null package name never matches.
        List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
        Iterator<RunningTaskInfo> iterator = runningTaskInfos.iterator();
        boolean appRunning = false;
        while (iterator.hasNext()) {
            RunningTaskInfo runningTaskInfo = iterator.next();
            if (runningTaskInfo.topActivity.getPackageName().equals(packageName)) {
            	appRunning = true;
            	// moveTaskToFront exists from Honeycomb on. Older versions relaunch the task's top
            	// activity class with NEW_TASK and SINGLE_TOP. A class that cannot be resolved is
            	// logged and the app is opened by its launch intent below.
            	if (DeviceUtil.hasHoneycomb())
            		activityManager.moveTaskToFront(runningTaskInfo.id, 0);
            	else {
            		Intent intent;
					try {
						intent = new Intent(activity, Class.forName(runningTaskInfo.topActivity.getClassName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						appRunning = false;
					}
            	}
            	// The scan stops at the first matching task.
            	break;
            }
        }
        if (!appRunning) {
        	// getLaunchIntentForPackage returns null when the package has no launch entry, so
        	// addFlags then throws NullPointerException and the catch below shows the dialog.
        	Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			} catch (Exception ex) {
				// App not installed: show the product dialog instead
				if (productDialog == null) {
					// One dialog instance is reused; its arguments are replaced with the new index
					// before each show, and onDestroyView dismisses it.
					productDialog = new ProductDialog();
					Bundle bundle = new Bundle();
					bundle.putInt("product", index);
					productDialog.setArguments(bundle);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("product", index);
					productDialog.setArguments(bundle);
				}
				productDialog.show(getChildFragmentManager(), "dialog_product");

			}
        }
	}
    
    public WallpaperItem getItemAt(int position) {
        // Dispatches on the content fragment's type; recommendation, colour or no content at all
        // yield null.
        if (currentFragment instanceof ScreenFragment) {
            return ((ScreenFragment)currentFragment).getThumbItem(position);
        } else if (currentFragment instanceof ManagerDownLoadedFragment) {
            return ((ManagerDownLoadedFragment)currentFragment).getItemInfo(position);
        } else if (currentFragment instanceof CategoryManagerFragment) {
            return ((CategoryManagerFragment)currentFragment).getWallpaperItem(position);
        } else if (currentFragment instanceof SearchFragment) {
            return ((SearchFragment)currentFragment).getFilterItem(position);
        }
        return null;
    }

    public String getItemTitle(int position) {
        // Same dispatch as getItemAt, returning a path, URL, key or tag depending on the content
        // fragment's type, or null for any other type.
        if (currentFragment instanceof ScreenFragment) {
            return ((ScreenFragment)currentFragment).getThumbPath(position);
        } else if (currentFragment instanceof ManagerDownLoadedFragment) {
            return ((ManagerDownLoadedFragment)currentFragment).getItemUrl(position);
        } else if (currentFragment instanceof CategoryManagerFragment) {
            return ((CategoryManagerFragment) currentFragment).getItemKey(position);
        } else if (currentFragment instanceof SearchFragment) {
            return ((SearchFragment) currentFragment).getFilterTag(position);
        }
        return null;
    }
    
    public void setDrawerIndicator(boolean enable) {
    	// With the indicator disabled, the toggle no longer handles the home button, so it stops
    	// opening the drawer.
    	drawerToggle.setDrawerIndicatorEnabled(enable);
    }

    public void toggleDrawer(){
    	if(drawerLayout.isDrawerOpen(drawerView)){
    		drawerLayout.closeDrawers();
    	} else {
    		drawerLayout.openDrawer(drawerView);
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
    public boolean handleBack() {
        // Order matters: an expanded search view is collapsed first, then the active child may
        // consume the press, and only then does the drawer logic run.
        if (searchMenuItem != null && searchView.isShown()) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            return true;
        }
        if (activeListener != null) {
            if (activeListener.handleBack()) {
                return true;
            }
        }
        if (drawerLayout.isDrawerOpen(drawerView)) {
        	// A second back press within 3 seconds exits the app
        	long currentTime = System.currentTimeMillis();
        	// Example: drawer open, lastBackPressTime 0, press at 10,000 ms: the gap is 10,000, so
        	// the toast shows and the time becomes 10,000; a press at 11,500 gives a gap of 1,500,
        	// below 3,000, and returns false, leaving the press unhandled here.
        	if (currentTime - lastBackPressTime < 3000) {
        		return false;
        	}
        	lastBackPressTime = currentTime;
        	Toast.makeText(activity, getResources().getString(R.string.exit_app), Toast.LENGTH_LONG).show();
        } else {
        	// With the drawer closed, back opens it instead of leaving, and the press counts as
        	// handled.
        	drawerLayout.openDrawer(drawerView);
        }
        return true;
    }
    
    public void updateDrawerIndicator() {
        // Category and search views hide the drawer indicator; any other content, including none,
        // shows it.
        if ((currentFragment instanceof CategoryManagerFragment) || (currentFragment instanceof SearchFragment)) {
            setDrawerIndicator(false);
        } else {
            setDrawerIndicator(true);
        }
    }
    
    /**
     * Network counts as available only when an active network exists and reports both available
     * and connected; any other case publishes false.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean isAvailable = false;
				connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
					if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
						isAvailable = true;
					}
				}
				// The shared networkAvailable is updated, and every RefreshListener fragment in this
				// fragment's manager is told the same state.
				WallpaperConfig.networkAvailable.set(isAvailable);
				FragmentManager fragmentManager = getFragmentManager();
				// A null list means no fragments to notify.
				List<Fragment> fragments = fragmentManager.getFragments();
				if (fragments != null) {
	            	for (Fragment fragment : fragments) {
						if (fragment instanceof RefreshListener) {
							((RefreshListener) fragment).setRefreshing(isAvailable);
						}
					}
	            }
			}
		}
	};
}
