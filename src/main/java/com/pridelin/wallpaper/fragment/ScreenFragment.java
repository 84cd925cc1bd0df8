/*
 * Shows four tabs: position 0 is a CategoryFragment, and positions 1 to 3 are BaseThumbFragment
 * grids. Each page is built once and kept in fragmentCache. The caller's arguments set the
 * starting tab, the category position handed to page 0, and the single flag that chooses the
 * title. Selecting a tab asks its cached page to load if needed, and destroyItem only releases
 * pages after the whole view is gone. getThumbItem and getThumbPath read an item from the grid
 * currently shown. Load events update a counter that drives the activity spinner, and clearFilters
 * passes the caller's transaction on to cleaner pages before removing every cached page.
 */
package com.pridelin.wallpaper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pridelin.wallpaper.AboutActivity;
import com.pridelin.wallpaper.CategoryFragment;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.SettingActivity;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomEdgeEffectViewPager;
import com.pridelin.wallpaper.view.viewpagerindicator.PagerSlidingTabStrip;
import com.pridelin.wtwallpaper.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class ScreenFragment extends Fragment implements MainActivity.TitleProvider,
		LoadingListener, RefreshListener, FragmentCleaner {
	private MainActivity mainActivity;
	PopupWindow popupWindow;

	private FragmentManager childFragmentManager;

	class ScreenPagerAdapter extends FragmentPagerAdapter {
		private String[] tabTitles;

		public ScreenPagerAdapter(FragmentManager fm) {

			super(fm);
			// A new cache is created with each adapter, that is, on each onCreateView, and it
			// replaces the pages from the previous view.
			fragmentCache = new HashMap<Integer, Fragment>();
			tabTitles = getActivity().getResources().getStringArray(
					R.array.home_tab_option);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment screenFragment;
			if (fragmentCache.containsKey(position))
				screenFragment = fragmentCache.get(position);
			else {
				// Every position after 0 becomes a thumbnail grid. "content" is always 0 here, and
				// "page" identifies the tab.
				if (position > 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("page", position);
					bundle.putInt("content", 0);
					// is_single is decided when a page is first created. A later change of
					// wallpaperMode does not reach pages already cached.
					bundle.putBoolean("is_single",
							WallpaperConfig.wallpaperMode.get() == 2);
					screenFragment = new BaseThumbFragment();
					screenFragment.setArguments(bundle);
					fragmentCache.put(position, screenFragment);
				} else {
					screenFragment = new CategoryFragment();
					Bundle bundleCate = new Bundle();
					bundleCate.putBoolean("is_single",
							WallpaperConfig.wallpaperMode.get() == 2);
					// categoryPosition comes from this fragment's own "cate_position" argument.
					bundleCate.putInt("cate_position", categoryPosition);
					screenFragment.setArguments(bundleCate);
					fragmentCache.put(position, screenFragment);
				}
			}
			return screenFragment;
		}

		@Override
		public int getCount() {
			// Four tabs in total. getPageTitle reads home_tab_option at positions 0 to 3.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		/**
		 * Without the call to super, pages that scroll out of the offscreen range keep their
		 * fragments instead of releasing them.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// pages are only released once the whole view is gone
			if (viewDestroyed)
				super.destroyItem(container, position, obj);
		}

		/**
		 * Grid pages get loadIfNeeded and the category page gets reloadIfEmpty. Positions not yet
		 * cached are skipped.
		 */
		public void refreshPage(int position) {
			if (fragmentCache.containsKey(position)) {
				if (position > 0) {
					BaseThumbFragment fragment = (BaseThumbFragment) fragmentCache
							.get(position);
					fragment.loadIfNeeded();
				} else {
					CategoryFragment fragment = (CategoryFragment) fragmentCache
							.get(position);
					fragment.reloadIfEmpty();
				}
			}

		}

		/**
		 * Returns null when no page is cached at pagerPos, or when that page has no item at pos.
		 */
		public WallpaperItem getThumbItem(int pagerPos, int pos) {
			BaseThumbFragment frag = (BaseThumbFragment) fragmentCache
					.get(pagerPos);
			if (frag == null || pagerPos <= 0)
				return null;
			WallpaperItem image = frag.getImageInfo(pos);
			if (image == null)
				return null;

			return image;
		}

		/**
		 * Uses the same lookup as getThumbItem, but returns the item's url.
		 */
		public String getThumbPath(int pagerPos, int pos) {
			BaseThumbFragment frag = (BaseThumbFragment) fragmentCache
					.get(pagerPos);
			if (frag == null || pagerPos <= 0)
				return null;
			WallpaperItem image = frag.getImageInfo(pos);
			if (image == null)
				return null;

			return image.url;
		}
	};

	private ScreenPagerAdapter pagerAdapter;
	HashMap<Integer, Fragment> fragmentCache;
	private PagerSlidingTabStrip tabStrip;
	private CustomEdgeEffectViewPager pager;
	private View rootView;
	/**
	 * Starting tab, read from "default_item". It stays 0 when the fragment has no arguments.
	 */
	private int defaultItem = 0;
	/**
	 * Passed on to the category page as "cate_position".
	 */
	private int categoryPosition = 0;

	private boolean viewDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			defaultItem = bundle.getInt("default_item");
			single = bundle.getBoolean("is_single");
			categoryPosition = bundle.getInt("cate_position");
		}

		// The load counter is reset on creation so counts left from an earlier instance cannot
		// keep the spinner on.
		loadingCount.set(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.thumb_viewpager, null);
		viewDestroyed = false;
		pager = (CustomEdgeEffectViewPager) rootView
				.findViewById(R.id.grid_viewpager);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		tabStrip = (PagerSlidingTabStrip) rootView
				.findViewById(R.id.horizontal_indicator);
		tabStrip.setBackgroundDrawable(getResources().getDrawable(
				R.color.tab_color));
		tabStrip.setUnderlineColorResource(R.color.indicator_color);
		tabStrip.setIndicatorColorResource(R.color.indicator_color);
		tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabStrip.setIsMatchParent(false);

		tabStrip.setOnPageChangeListener(pageChangeListener);
		// Keeps up to two pages on each side of the current one attached.
		pager.setOffscreenPageLimit(2);
		childFragmentManager = getChildFragmentManager();
		pagerAdapter = new ScreenPagerAdapter(childFragmentManager);
		pager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(pager);

		mainActivity.setTitleProvider(this);
		setHasOptionsMenu(true);
		// The spinner starts hidden, and updateLoading turns it on as pages begin loading.
		mainActivity.setSupportProgressBarIndeterminateVisibility(false);
		// Passing false jumps straight to the starting tab without a scroll animation.
		pager.setCurrentItem(defaultItem, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void createPopupMenu() {
		popupWindow = new PopupWindow(getActivity());

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.action_overflow_menu, null);
		view.findViewById(R.id.goto_setting).setOnClickListener(
				menuClickListener);
		view.findViewById(R.id.goto_about).setOnClickListener(menuClickListener);
		popupWindow.setContentView(view);

		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
	}

	OnClickListener menuClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
			switch (v.getId()) {
			case R.id.goto_setting:
				startActivity(new Intent(getActivity(), SettingActivity.class));
				break;
			case R.id.goto_about:
				startActivity(new Intent(getActivity(), AboutActivity.class));
				break;
			default:
				break;
			}

		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.action_about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.action_more:
			if (popupWindow == null) {
				createPopupMenu();
			}
			DisplayMetrics dm = getActivity().getResources()
					.getDisplayMetrics();
			int varHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30, dm);
			int height = ((MainActivity) getActivity()).getSupportActionBar()
					.getHeight();
			int popuWindowYOffset = getResources().getDimensionPixelOffset(
					R.dimen.popupwindow_yoff);
			height += popuWindowYOffset;
			popupWindow.showAtLocation(tabStrip, Gravity.TOP | Gravity.RIGHT, 0,
					height + varHeight);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns null before onCreateView has built the adapter. Otherwise it reads from whichever
	 * tab is currently shown.
	 */
	public WallpaperItem getThumbItem(int pos) {
		if (pagerAdapter == null)
			return null;
		return pagerAdapter.getThumbItem(pager.getCurrentItem(), pos);
	}

	public String getThumbPath(int pos) {
		if (pagerAdapter == null)
			return null;
		return pagerAdapter.getThumbPath(pager.getCurrentItem(), pos);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mainActivity.setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the page views from the pager. Setting viewDestroyed afterwards lets later
		// destroyItem calls release pages and keeps updateLoading's count at 0.
		pager.removeAllViewsInLayout();
		viewDestroyed = true;
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}

	/**
	 * Read from the "is_single" argument. Here it only decides which title getTitle returns.
	 */
	boolean single = false;
	OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			pagerAdapter.refreshPage(position);

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	public String getTitle() {
		Resources res = mainActivity.getResources();
		return single ? res.getString(R.string.title_single) : res
				.getString(R.string.title_rolling);
	}

	/**
	 * Each cached page that is itself a FragmentCleaner receives the caller's transaction first.
	 * Then every page is removed in a separate child transaction committed here, and the cache is
	 * emptied. As a result, getItem builds new pages that read the current wallpaperMode.
	 */
	@Override
	public void clearFilters(FragmentTransaction transaction) {
		FragmentTransaction ft = childFragmentManager.beginTransaction();
		Set<Entry<Integer, Fragment>> set = fragmentCache.entrySet();
		for (Entry<Integer, Fragment> entry : set) {
			if (entry.getValue() instanceof FragmentCleaner) {
				FragmentCleaner cleaner = (FragmentCleaner) entry.getValue();
				cleaner.clearFilters(transaction);
			}
			ft.remove(entry.getValue());
		}
		ft.commit();
		fragmentCache.clear();
	}

	/**
	 * Counts started minus finished loads and shows the spinner while the result is above zero.
	 * After the view is destroyed, the count is forced to 0, so the spinner stays hidden.
	 */
	@Override
	public void updateLoading(boolean isLoading) {
		if (isLoading)
			loadingCount.incrementAndGet();
		else
			loadingCount.decrementAndGet();
		if (viewDestroyed)
			loadingCount.set(0);
		if (loadingCount.get() > 0)
			mainActivity.setSupportProgressBarIndeterminateVisibility(true);
		else
			mainActivity.setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Passes the running flag to each child fragment that implements RefreshListener. A null list
	 * from getFragments is skipped.
	 */
	@Override
	public void setRefreshing(boolean running) {
		FragmentManager mgr = getChildFragmentManager();
		List<Fragment> frags = mgr.getFragments();
		if (frags != null) {
			for (Fragment f : frags) {
				if (f instanceof RefreshListener) {
					((RefreshListener) f).setRefreshing(running);
				}
			}
		}
	}
}
