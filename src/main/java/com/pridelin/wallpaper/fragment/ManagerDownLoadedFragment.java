/*
 * Builds the wallpaper manager screen: a view pager under a tab strip, an options menu and an
 * overflow popup. TabPagerAdapter creates the pages, putting a ColorListFragment at position 2 and
 * WallPaperBaseFragment lists elsewhere, and caches them in fragmentsByPage. The rest of the class
 * uses that cache to reload and resume pages, look up items, forward activity results to the shown
 * page and remove every page. A MediaStore observer, registered in onCreateView and unregistered
 * in onDestroyView, reloads pages 0 and 1 when images change. updateLoading counts pages that are
 * loading and shows the activity's spinner while any are.
 */
package com.pridelin.wallpaper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pridelin.wallpaper.AboutActivity;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.SettingActivity;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomEdgeEffectViewPager;
import com.pridelin.wallpaper.view.viewpagerindicator.PagerSlidingTabStrip;
import com.pridelin.wtwallpaper.R;

import java.util.HashMap;
import java.util.Map;

public class ManagerDownLoadedFragment extends Fragment implements
		MainActivity.TitleProvider, LoadingListener, FragmentCleaner {
	private View rootView;
	private CustomEdgeEffectViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private MainActivity mainActivity;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Built in onCreateView, and built again before showing if it is null.
	 */
	private PopupWindow overflowPopup;
	
	/**
	 * Page fragments cached by position. The map is filled by getItem and instantiateItem, created
	 * in the adapter constructor and emptied by clearFilters.
	 */
	HashMap<Integer, Fragment> fragmentsByPage;
	/**
	 * Owns the pager's page fragments; getItemPath searches it and clearFilters removes pages
	 * through it.
	 */
	private FragmentManager childFragmentManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = (MainActivity)getActivity();
		rootView = inflater.inflate(R.layout.wallpaper_manager_fragment_layout, null);
		viewPager = (CustomEdgeEffectViewPager)rootView.findViewById(R.id.wallpaper_manager_pager);
		tabStrip = (PagerSlidingTabStrip)rootView.findViewById(R.id.wallpaper_manager_indicator);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		tabStrip = (PagerSlidingTabStrip)rootView
				.findViewById(R.id.wallpaper_manager_indicator);
		tabStrip.setBackgroundDrawable(getResources().getDrawable(
				R.color.tab_color));
		tabStrip.setUnderlineColorResource(R.color.indicator_color);
		tabStrip.setIndicatorColorResource(R.color.indicator_color);
		// The indicator is 4dp and the underline 1dp, converted to pixels; at density 3 that gives
		// 12 and 3 pixels.
		tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4f, metrics));
		tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1f, metrics));
		tabStrip.setIsMatchParent(false);
		// The page listener is set on the tab strip, not directly on the pager.
		tabStrip.setOnPageChangeListener(pageChangeListener);
		
		// The adapter must use the child manager so that the pages are nested in this fragment. It
		// must exist before the tab strip is bound to the pager.
		childFragmentManager = getChildFragmentManager();
		pagerAdapter = new TabPagerAdapter(childFragmentManager);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		
		initOverflowMenu();
		mainActivity.setTitleProvider(this);
		// Watches only the external images URI and not its descendants. It must be unregistered in
		// onDestroyView, because it refers to this fragment's adapter.
		mainActivity.getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
				mediaObserver);

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Large screens get wallpaper_manager_menu and others the _v9 variant. The icons of
		// action_image and action_more are then drawn 24 by 24 from raw resources.
		if (DeviceUtil.isLargeScreen()) {
			mainActivity.getMenuInflater().inflate(
					R.menu.wallpaper_manager_menu, menu);
		} else {
			mainActivity.getMenuInflater().inflate(
					R.menu.wallpaper_manager_menu_v9, menu);
		}

		MenuIconHelper.setMenuIcon(mainActivity,
				menu.findItem(R.id.action_image),
				R.raw.ic_add_to_photos_24px, 24, 24);
		MenuIconHelper.setMenuIcon(mainActivity,
				menu.findItem(R.id.action_more),
				R.raw.ic_more_24px, 24, 24);
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			return true;
		case R.id.action_about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			return true;
		case R.id.action_more:
			if (overflowPopup == null) {
				initOverflowMenu();
			}
			// show the popup below the action bar, shifted down by 30dp
			int yOff = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30,
					getActivity().getResources().getDisplayMetrics());
			// The y offset adds the action bar height, the popupwindow_yoff dimension and 30dp.
			// For example, a 168-pixel bar, a 24-pixel dimension and 90 pixels at density 3 place
			// the popup 282 pixels from the top, against the right edge.
			int actionBarHeight = ((MainActivity) getActivity())
					.getSupportActionBar().getHeight();
			overflowPopup.showAtLocation(
					tabStrip,
					Gravity.TOP | Gravity.RIGHT,
					0,
					actionBarHeight
							+ getResources().getDimensionPixelOffset(R.dimen.popupwindow_yoff)
							+ yOff);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the shown page if the adapter has cached it; otherwise the default
		// handling runs.
		Fragment currentFragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Making the popup focusable and outside-touchable, with a non-null background, lets a touch
	 * outside it or the back key dismiss it.
	 */
	private void initOverflowMenu(){
		overflowPopup = new PopupWindow(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View menu = inflater.inflate(R.layout.action_overflow_menu, null);
		menu.findViewById(R.id.goto_setting).setOnClickListener(
				overflowClickListener);
		menu.findViewById(R.id.goto_about).setOnClickListener(
				overflowClickListener);
		overflowPopup.setContentView(menu);
		overflowPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		overflowPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		overflowPopup.setFocusable(true);
		overflowPopup.setBackgroundDrawable(new BitmapDrawable());
		overflowPopup.setOutsideTouchable(true);
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// A wallpaper page loads its list if it is still empty. Page 2 hides this fragment's
			// options menu, and any page change ends the activity's selection mode.
			pagerAdapter.resumePage(position);
			if (position == 2) {
				setHasOptionsMenu(false);
			} else {
				setHasOptionsMenu(true);
			}
			mainActivity.finishSelectionMode();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	View.OnClickListener overflowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is dismissed before the chosen screen is opened.
			overflowPopup.dismiss();
			switch (v.getId()) {
			case R.id.goto_setting:
				 startActivity(new Intent(getActivity(),
						 SettingActivity.class));
				break;
			case R.id.goto_about:
				 startActivity(new Intent(getActivity(),
						 AboutActivity.class));
				break;
			}
		}
	};

	/**
	 * Scans the child manager's fragments: "rolling" matches the WallPaperBaseFragment on page 0
	 * and "single" the one on page 1, and the url of the item at position is returned. Any other
	 * type, or no match, returns null.
	 */
	public String getItemPath(String type, int position) {
		String path;
		for (Fragment fragment : childFragmentManager.getFragments()) {
			if (fragment instanceof WallPaperBaseFragment && "rolling".equals(type)) {
				if (((WallPaperBaseFragment) fragment).getPage() != 0) {
					continue;
				}
				path = ((WallPaperBaseFragment) fragment).getWallpaper(position).url;
			} else {
				if (!(fragment instanceof WallPaperBaseFragment) || !"single".equals(type)
						|| ((WallPaperBaseFragment) fragment).getPage() != 1) {
					continue;
				}
				path = ((WallPaperBaseFragment) fragment).getWallpaper(position).url;
			}
			return path;
		}
		return null;
	}

	/**
	 * Creating the adapter replaces fragmentsByPage with a new empty map, so no cached page
	 * survives.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		 String[] titles;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentsByPage = new HashMap<Integer, Fragment>();
			titles = getActivity().getResources().getStringArray(
					R.array.crop_wallpaper_option);
		}

		/**
		 * Page 0 gets is_single false and page 1 gets true; later pages also get position and
		 * favorite true. A cached fragment is returned as it is, and the new bundle is discarded.
		 */
		@Override
		public Fragment getItem(int position) {
			Bundle bundle = new Bundle();
			bundle.putInt("page", position);
			if (position == 0) {
				bundle.putBoolean("is_single", false);
			} else if (position == 1) {
				bundle.putBoolean("is_single", true);
			} else {
				bundle.putInt("position", position);
				bundle.putBoolean("favorite", true);
			}
			
			Fragment itemFragment;
			if (!fragmentsByPage.containsKey(position)) {
				if (position == 2) {
					itemFragment = new ColorListFragment();
				} else {
					itemFragment = new WallPaperBaseFragment();
				}
				itemFragment.setArguments(bundle);
				fragmentsByPage.put(position, itemFragment);
			} else {
				itemFragment = fragmentsByPage.get(position);
			}
			return itemFragment;

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages the child manager still holds come back without getItem, so they are cached here.
			Fragment page = (Fragment) super.instantiateItem(container, position);
			fragmentsByPage.put(position, page);
			return page;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		/**
		 * Only a cached WallPaperBaseFragment is reloaded; a page not yet created, or the color
		 * page, is skipped.
		 */
		public void refreshPage(int position) {
			if (fragmentsByPage.containsKey(position)) {
				Fragment pageFragment = fragmentsByPage.get(position);
				if (pageFragment instanceof WallPaperBaseFragment) {
					((WallPaperBaseFragment)pageFragment).reload();
				}
			}
		}

		/**
		 * Called on page selection; it loads a cached wallpaper list only if it has no items.
		 */
		public void resumePage(int position) {
			if (fragmentsByPage.containsKey(position)) {
				Fragment pageFragment = fragmentsByPage.get(position);
				if (pageFragment instanceof WallPaperBaseFragment) {
					((WallPaperBaseFragment)pageFragment).loadIfEmpty();
				}
			}
		}

		/**
		 * Returns null when the current page is not cached or is not a wallpaper list.
		 */
		public WallpaperItem getItemInfo(int currentItem, int position) {
			if (fragmentsByPage.containsKey(currentItem)) {
				Fragment currentFragment = fragmentsByPage.get(currentItem);
				if (currentFragment instanceof WallPaperBaseFragment) {
					return ((WallPaperBaseFragment) currentFragment)
							.getWallpaper(position);
				}
			}
			return null;

		}

		public String getItemUrl(int currentItem, int position) {
			if (fragmentsByPage.containsKey(currentItem)) {
				Fragment currentFragment = fragmentsByPage.get(currentItem);

				if (currentFragment instanceof WallPaperBaseFragment) {
					WallpaperItem item = ((WallPaperBaseFragment) currentFragment)
							.getWallpaper(position);
					return item.url;
				}
			}
			return null;
		}
		
		public Fragment getFragmentAt(int position) {
			// Guards against a call made before any adapter has created the map.
			return fragmentsByPage == null ? null : fragmentsByPage.get(position);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		// Turns off the spinner and unregisters the observer, so media changes no longer reach an
		// adapter whose pager is gone.
		super.onDestroyView();
		mainActivity.setSupportProgressBarIndeterminateVisibility(false);
		viewPager.removeAllViewsInLayout();
		mainActivity.getContentResolver().unregisterContentObserver(
				mediaObserver);
		
	}

	/**
	 * Handler() ties onChange delivery to the looper of the thread that constructs this fragment.
	 */
	ContentObserver mediaObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Media changes refresh the two wallpaper lists only when drawerSection is exactly
			// 1.
			if (WallpaperConfig.drawerSection.get() == 1) {
				pagerAdapter.refreshPage(0);
				pagerAdapter.refreshPage(1);
			}
		}
	};

	/**
	 * Both lookups use the page the pager currently shows.
	 */
	public WallpaperItem getItemInfo(int position) {
		return pagerAdapter.getItemInfo(viewPager.getCurrentItem(), position);
	}
	
	public String getItemUrl(int position) {
		return pagerAdapter.getItemUrl(viewPager.getCurrentItem(), position);
	}

	@Override
	public void clearFilters(FragmentTransaction transaction) {
		FragmentTransaction removeTransaction = childFragmentManager.beginTransaction();
		for (Map.Entry<Integer, Fragment> entry : fragmentsByPage.entrySet()) {
			removeTransaction.remove(entry.getValue());
		}
		removeTransaction.commit();
		fragmentsByPage.clear();
	}

	@Override
	public String getTitle() {
		return mainActivity.getResources().getString(R.string.title_wallpapermanager);
	}
	

	@Override
	public void updateLoading(boolean loading) {
		// Each true call adds one and each false call subtracts one; if two pages start and one
		// finishes, the count is 1 and the spinner stays visible.
		if (loading) {
			loadingCount.incrementAndGet();
		} else {
			loadingCount.decrementAndGet();
		}
		
		if (loadingCount.get() > 0) {
			mainActivity.setSupportProgressBarIndeterminateVisibility(true);
		} else {
			mainActivity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	

}
