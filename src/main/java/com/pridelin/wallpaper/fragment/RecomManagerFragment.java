/*
 * Shows two swipeable RecomFragment pages under a tab strip, and connects the host activity's
 * title, options menu and progress spinner to them. RecomPagerAdapter creates each page once and
 * keeps it in fragmentCache by position. Selecting a tab asks that cached page to refresh when it
 * has nothing to show. Pages report loads through updateLoading, which counts them and shows the
 * spinner while the count is positive. clearFilters removes every cached page so the adapter
 * builds fresh ones next time. mainActivity is set in onCreate and must exist before onCreateView
 * builds the adapter.
 */
package com.pridelin.wallpaper.fragment;

import android.content.Intent;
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
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.SettingActivity;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.view.CustomEdgeEffectViewPager;
import com.pridelin.wallpaper.view.viewpagerindicator.PagerSlidingTabStrip;
import com.pridelin.wtwallpaper.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class RecomManagerFragment extends Fragment implements MainActivity.TitleProvider,
		LoadingListener, RefreshListener, FragmentCleaner {
	/**
	 * Page fragments keyed by pager position. The map is created in the adapter constructor, so it
	 * is null until onCreateView has run, and clearFilters empties it.
	 */
	HashMap<Integer, RecomFragment> fragmentCache;
	private MainActivity mainActivity;
	private FragmentManager childFragmentManager;
	private RecomPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	private CustomEdgeEffectViewPager pager;

	PopupWindow popupWindow;
	/**
	 * Set once the view is torn down. From then on, updateLoading forces the load count back to
	 * zero on every call.
	 */
	private boolean viewDestroyed = false;

	class RecomPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fixed at two pages. getPageTitle indexes the recom_tab_option array with the same
		 * positions.
		 */
		int pageCount = 2;
		String[] tabTitles;

		public RecomPagerAdapter(FragmentManager fm) {

			super(fm);
			// Each onCreateView builds a new adapter, so every new view starts with an empty cache
			// rather than the pages of the previous view.
			fragmentCache = new HashMap<Integer, RecomFragment>();
			// Reads through mainActivity, so onCreate must have run before the adapter is built.
			tabTitles = mainActivity.getResources().getStringArray(
					R.array.recom_tab_option);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle = new Bundle();
			Fragment recomFragment;
			// "page" tells the RecomFragment which tab it serves. The bundle is only attached when
			// a new fragment is made.
			bundle.putInt("page", position);
			// Reusing the cached instance keeps one fragment per position, so refreshPage and
			// clearFilters act on the same objects the pager displays.
			if (fragmentCache.containsKey(position)) {
				recomFragment = fragmentCache.get(position);
			} else {
				recomFragment = new RecomFragment();
				recomFragment.setArguments(bundle);
				fragmentCache.put(position, (RecomFragment) recomFragment);
			}
			return recomFragment;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		/**
		 * Does nothing for a position that getItem has not created yet.
		 */
		public void refreshPage(int position) {
			if (fragmentCache.containsKey(position)) {
				fragmentCache.get(position).refreshIfEmpty();
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.recom_manager_fragment_layout, null);
		pager = (CustomEdgeEffectViewPager) contentView
				.findViewById(R.id.recom_manager_pager);

		tabStrip = (PagerSlidingTabStrip) contentView
				.findViewById(R.id.recom_manager_indicator);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		tabStrip.setBackgroundDrawable(getResources().getDrawable(
				R.color.tab_color));
		tabStrip.setUnderlineColorResource(R.color.indicator_color);
		tabStrip.setIndicatorColorResource(R.color.indicator_color);
		// Converts dp to pixels for the current density. For example, at density 2.0 the indicator
		// is 4 dp → 8 px and the underline is 1 dp → 2 px.
		tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabStrip.setIsMatchParent(true);
		tabStrip.setOnPageChangeListener(pageChangeListener);

		// Page fragments are added under this fragment's child manager, so their lifetime follows
		// this fragment.
		childFragmentManager = getChildFragmentManager();
		pagerAdapter = new RecomPagerAdapter(childFragmentManager);
		pager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(pager);

		// Registers with the activity so it asks this fragment for its title.
		mainActivity.setTitleProvider(this);
		setHasOptionsMenu(true);
		// Reset because the fragment can receive a new view after an earlier onDestroyView.
		viewDestroyed = false;
		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Chooses between two menu resources depending on the API level.
        if (DeviceUtil.isNewApiLevel()) {
            mainActivity.getMenuInflater().inflate(R.menu.recom_menu, menu);
        } else {
            mainActivity.getMenuInflater().inflate(R.menu.recom_menu_v9, menu);
        }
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
		// A background drawable is set together with outside-touchable so that a touch outside the
		// popup dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
	}

	OnClickListener menuClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is dismissed first so it does not stay on screen over the activity that is
			// started next.
			popupWindow.dismiss();
			switch (v.getId()) {
			case R.id.goto_setting:
				startActivity(new Intent(getActivity(), SettingActivity.class));
				break;
			case R.id.goto_about:
				startActivity(new Intent(getActivity() ,AboutActivity.class));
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
			startActivity(new Intent(getActivity() ,AboutActivity.class));
			break;
		// The popup is built on first use and then reused. The Y offset is the action bar height
		// plus popupwindow_yoff plus 30 dp. For example, a 96 px bar, an 8 px offset and density
		// 2.0 give 96 + 8 + 60 = 164 px, aligned top-right.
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewDestroyed = true;
		// Hides the spinner so a load still counted when the view goes away does not leave it
		// spinning.
		mainActivity.setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * The transaction argument is not used. The pages are removed in a separate child transaction
	 * committed here, so the next getItem call builds new pages.
	 */
	@Override
	public void clearFilters(FragmentTransaction transaction) {
		FragmentTransaction ft = childFragmentManager.beginTransaction();
		Set<Entry<Integer, RecomFragment>> set = fragmentCache.entrySet();
		for (Entry<Integer, RecomFragment> entry : set) {
			ft.remove(entry.getValue());
		}
		ft.commit();
		fragmentCache.clear();

	}

	OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Asks the newly selected page to refresh if it is empty.
			pagerAdapter.refreshPage(position);

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public String getTitle() {
		return mainActivity.getResources().getString(R.string.title_recom);
	}

	/**
	 * Pages call this with true when a load starts and false when it ends. For example, two starts
	 * and one end leave the count at 1, so the spinner stays on. Once the view is destroyed, every
	 * call resets the count to 0 and hides the spinner.
	 */
	@Override
	public void updateLoading(boolean isLoading) {

		if (isLoading)
			loadingCount.incrementAndGet();
		else
			loadingCount.decrementAndGet();

		if (viewDestroyed) {
			loadingCount.set(0);
		}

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
