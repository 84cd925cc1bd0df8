/*
 * Hosts three filter tabs for one category in a ViewPager with a tab strip, creating each
 * FilterFragment once and caching it by position in filterFragments. Selecting a tab asks its
 * cached fragment to load if empty. Child fragments report load starts and ends through
 * updateLoading, which keeps a counter that drives the activity's progress spinner. Back, the home
 * item and clearFilters hand control to the navigation fragment, and clearFilters also removes
 * every cached child.
 */
package com.pridelin.wallpaper.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomEdgeEffectViewPager;
import com.pridelin.wallpaper.view.viewpagerindicator.PagerSlidingTabStrip;
import com.pridelin.wtwallpaper.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CategoryManagerFragment extends Fragment implements MainActivity.BackHandler, MainActivity.TitleProvider, LoadingListener, RefreshListener, FragmentCleaner{
	private MainActivity mainActivity;
	private	CustomEdgeEffectViewPager pager;
	private	PagerSlidingTabStrip tabStrip; 
	private String title;
	private int category;
	private boolean isSingle=false;
	private FragmentManager childManager;
	private FilterPagerAdapter pagerAdapter;
	HashMap<Integer,FilterFragment> filterFragments;
	PopupWindow overflowMenu;
	private boolean destroyed= false;
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		// Arguments are required; the category, the single flag and the title all come from them.
		mainActivity = (MainActivity)getActivity();
		Bundle bundle = getArguments();
		category= bundle.getInt("category");
		isSingle= bundle.getBoolean("is_single");
		title= bundle.getString("category_title");
	}
	@Override
	public View onCreateView (LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState){
		View rootView= inflater.inflate(R.layout.filter_manager_layout, null);
		destroyed = false;
		pager = (CustomEdgeEffectViewPager)rootView.findViewById(R.id.filter_viewpager);
		tabStrip = (PagerSlidingTabStrip)rootView.findViewById(R.id.filter_indicator);
		
		childManager = getChildFragmentManager();
		
		pagerAdapter= new FilterPagerAdapter(childManager);
		// The limit only keeps neighbouring pages built; destroyItem below keeps all created pages
		// attached while this view lives.
		pager.setOffscreenPageLimit(1);  
		pager.setAdapter(pagerAdapter);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		/* Set up the indicator */ 
		tabStrip.setBackgroundDrawable(getResources().getDrawable(R.color.tab_color));
		tabStrip.setUnderlineColorResource(R.color.indicator_color);
		tabStrip.setIndicatorColorResource(R.color.indicator_color);
		tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabStrip.setIsMatchParent(false);
		tabStrip.setOnPageChangeListener(pageChangeListener);
	    tabStrip.setViewPager(pager);
		// Registers as the activity's title source, so getTitle supplies the category title.
		mainActivity.setTitleProvider(this);
		this.setHasOptionsMenu(true);
		return rootView;
	}
	/**
	 * Built lazily on the first overflow tap and reused after that; focusable, with a background,
	 * so a touch outside dismisses it.
	 */
	private void createOverflowMenu() {
		overflowMenu = new PopupWindow(getActivity());// 创建弹出菜单内部的view，这里我们使用一个layout文件作为内部的view  
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.action_overflow_menu, null);
		view.findViewById(R.id.goto_setting).setOnClickListener(menuClickListener);
		view.findViewById(R.id.goto_about).setOnClickListener(menuClickListener);
		overflowMenu.setContentView(view);

		overflowMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		overflowMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		overflowMenu.setFocusable(true);
		overflowMenu.setBackgroundDrawable(new BitmapDrawable());
		overflowMenu.setOutsideTouchable(true);
	}

	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The popup is dismissed before either activity starts, and any exception is
				// swallowed.
				overflowMenu.dismiss();
				switch (v.getId()) {
				case R.id.goto_setting:
					startActivity(new Intent(getActivity(),
							SettingActivity.class));
					break;
				case R.id.goto_about:
					startActivity(new Intent(getActivity(),
							AboutActivity.class));
					break;

				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	};
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    switch (item.getItemId()) {
	    case R.id.action_settings:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.action_about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.action_more:
			if (overflowMenu == null) {
				createOverflowMenu();
			}
			// Anchors the popup at top right, below the action bar by its height plus
			// popupwindow_yoff plus 30 dp.
			int offsetY = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30.0f, getActivity().getResources().getDisplayMetrics());
			int height = ((MainActivity) getActivity())
					.getSupportActionBar().getHeight();
			overflowMenu
					.showAtLocation(
							tabStrip,
							Gravity.RIGHT | Gravity.TOP,
							0,
							height+ getResources()
									.getDimensionPixelOffset(
											R.dimen.popupwindow_yoff)+offsetY);
			break;
		case android.R.id.home:
			// After switching, control continues into default, so the result comes from super.
			mainActivity.getNavigationFragment().switchFragment(this, null);
		default:
	        handled = super.onOptionsItemSelected(item);
	        break;
		}
	    return handled;
	}
	  @Override
	  public void onDestroyView() {  
		super.onDestroyView();
		    destroyed = true;
		    // Hides the activity spinner that updateLoading may have left visible.
		    mainActivity.setSupportProgressBarIndeterminateVisibility(false);
		  }
	  /**
	   * Its constructor replaces filterFragments, so each onCreateView starts with an empty
	   * fragment cache.
	   */
	  class FilterPagerAdapter extends FragmentPagerAdapter{
		  /**
		   * Indexed by tab position, so the array needs at least three entries.
		   */
		  String[] titles=mainActivity.getResources().getStringArray(R.array.final_tab_option);
		  
		public FilterPagerAdapter (FragmentManager fm){
			super(fm);
			filterFragments= new HashMap<Integer,FilterFragment>();
		}
		
		@Override
		public Fragment getItem (int position){
			// Returns the cached fragment when one exists, so a tab keeps its loaded list across
			// swipes.
			FilterFragment fragment;
			if (filterFragments.containsKey(position)) {
				fragment = filterFragments.get(position);
			} else {
				fragment = new FilterFragment();
				Bundle args = new Bundle();  
				// The tab position, 0 to 2, is passed as the child's "page".
				args.putInt("page", position);  
				// The single flag is read from WallpaperConfig.wallpaperMode when the tab is
				// created, not from this fragment's isSingle.
				args.putBoolean("is_single", WallpaperConfig.wallpaperMode.get() == 2);  
				args.putInt("category", category);
				fragment.setArguments(args);  
				filterFragments.put(position, fragment);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at three tabs, matching the titles used.
			return 3;
		}
		@Override    
		public void destroyItem(ViewGroup container, int position, Object object) {      
		  // While this fragment's view lives, pages are never destroyed; only after onDestroyView
		  // does the base class release them.
		  if (destroyed) {   
		        super.destroyItem(container, position, object);    
		  }  
		}
		@Override
	    public CharSequence getPageTitle(int position) {
	      return titles[position];
		}
	  /**
	   * Tabs whose fragment has not been created yet are skipped.
	   */
	  public void refreshPage(int position) {  
		    if (filterFragments.containsKey(position)) {  
		        (filterFragments.get(position)).loadIfEmpty();  
		    }  
		  }
	  /**
	   * Both lookups return null when the page has no cached fragment.
	   */
	  public String getItemKeyAt(int page, int pos) {   
		    return filterFragments.containsKey(page) ?  
		        filterFragments.get(page).getImageInfo(pos).url : null;  
	  }  
	  public WallpaperItem getWallpaperItemAt(int page, int pos) {
		    return filterFragments.containsKey(page) ?   
		      filterFragments.get(page).getImageInfo(pos) : null;  
	  }
	  
	  }
	  /**
	   * Reads the item at pos from the currently selected tab.
	   */
	  public WallpaperItem getWallpaperItem(int pos) {  
		    return pagerAdapter.getWallpaperItemAt(pager.getCurrentItem(), pos);  
		  }   
		  public String getItemKey(int pos) {  
		    return pagerAdapter.getItemKeyAt(pager.getCurrentItem(), pos); 
		  }  
	  
	  
	  ViewPager.OnPageChangeListener pageChangeListener  =new ViewPager.OnPageChangeListener(){
		  
		  @Override
		  public void onPageSelected(int position) { 
			  // Fires on tab selection, so a tab fetches only when first shown while its list is
			  // empty.
			  pagerAdapter.refreshPage(position);
		  }

		  @Override
		  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		  @Override
		  public void onPageScrollStateChanged(int state) {}
	  };
	  @Override   
	  public String getTitle() {  
	    return title;  
	  }  
	  @Override  
	  public void clearFilters(FragmentTransaction transaction) {   
	    // Uses its own child-manager transaction rather than the one passed in, commits it, and
	    // then empties the cache so getItem builds new fragments.
	    FragmentTransaction ft = childManager.beginTransaction();   
	    mainActivity.getNavigationFragment().setDrawerIndicator(true);  
	    for ( Map.Entry<Integer, FilterFragment> entry : filterFragments .entrySet()) {   
	      ft.remove(entry.getValue());  
	    }
	    ft.commit(); 
	    filterFragments.clear();
	  } 
	  @Override      
	  public boolean handleBack() { 
		  mainActivity.getNavigationFragment().switchFragment(this, null); 
		  return true;   
	  }
	  private AtomicInteger loadingCount= new AtomicInteger(0);
		@Override
		public void updateLoading(boolean isLoading) {
			if (isLoading) {
				loadingCount.incrementAndGet();
			} else {
				loadingCount.decrementAndGet();
			}
			if (destroyed) {
				loadingCount.set(0);
			}
			if (loadingCount.get() > 0) {
				mainActivity.setSupportProgressBarIndeterminateVisibility(true);
			} else {
				mainActivity.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
		@Override
		public void setRefreshing(boolean refreshing) {
			// Passes the state to every child that implements RefreshListener; a null fragment
			// list does nothing.
			List<Fragment> fragments = this.getChildFragmentManager()
					.getFragments();
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment instanceof RefreshListener) {
						((RefreshListener) fragment).setRefreshing(refreshing);
					}
				}
			}
		}

}
