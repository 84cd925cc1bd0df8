/*
 * Shows results for a keyword passed in the arguments as a one-page pager whose page is a
 * FilterFragment, cached by position in filterFragments so other methods can reach it. Keyword
 * changes, image lookups by position and filter clearing all go through that cached page. The home
 * button and the back key both return to the fragment recorded by setCurrentFragment. Loading
 * reports from any source are summed in the shared LoadingListener counter, which drives the
 * activity's indeterminate spinner, and refresh requests are passed on to child fragments.
 * onCreateView must run before the keyword and filter methods, since the adapter it builds creates
 * the map they use.
 */
package com.pridelin.wallpaper.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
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

public class SearchFragment extends Fragment implements MainActivity.BackHandler, MainActivity.TitleProvider,
    LoadingListener, RefreshListener, FragmentCleaner {
  /**
   * Keyword shown as the title; starts as initialKeyword and then follows setKeyword.
   */
  private String currentKeyword;
  /**
   * Keyword from the arguments, handed to every newly created page, so a page rebuilt after
   * clearFilters starts from it rather than from currentKeyword.
   */
  private String initialKeyword;
  private SearchPagerAdapter pagerAdapter;
  private PagerSlidingTabStrip tabStrip;
  private CustomEdgeEffectViewPager viewPager;
  /**
   * Pages keyed by pager position; created in the adapter's constructor, filled by getItem and
   * emptied by clearFilters.
   */
  HashMap<Integer, FilterFragment> filterFragments;
  /**
   * Fragment that home and back switch to; null until setCurrentFragment is called.
   */
  private Fragment currentFragment;
  private FragmentManager childFragmentManager;
  private MainActivity mainActivity;
  private boolean isSingle = false;
  /**
   * True from onDestroyView until the next onCreateView; it lets destroyItem really destroy pages
   * and makes updateLoading reset the counter.
   */
  private boolean viewDestroyed = false;
  PopupWindow overflowMenu;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewDestroyed = false;
    mainActivity = (MainActivity) getActivity();
    Bundle bundle = getArguments();
    // Requires an arguments bundle; without one this line throws.
    initialKeyword = bundle.getString("keyword");
    isSingle = bundle.getBoolean("is_single");
    currentKeyword = initialKeyword;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.search_layout, null);
    viewDestroyed = false;
    viewPager = (CustomEdgeEffectViewPager) v.findViewById(R.id.search_viewpager);

    tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.search_indicator);
    // Hidden because the adapter has a single page, but still used as the anchor view when the
    // overflow popup is shown.
    tabStrip.setVisibility(View.GONE);

    childFragmentManager = getChildFragmentManager();
    pagerAdapter = new SearchPagerAdapter(childFragmentManager);
    viewPager.setAdapter(pagerAdapter);
    // Registering as title provider makes the activity show currentKeyword.
    mainActivity.setTitleProvider(this);
    setHasOptionsMenu(true);
    return v;
  }

  /**
   * Builds the overflow popup; onOptionsItemSelected calls this only while overflowMenu is null
   * and reuses the popup afterwards.
   */
  private void createOverflowMenu() {
    overflowMenu = new PopupWindow(getActivity());
    View overflowLayout = LayoutInflater.from(getActivity()).inflate(R.layout.action_overflow_menu, null);

    overflowLayout.findViewById(R.id.goto_setting).setOnClickListener(overflowClickListener);
    overflowLayout.findViewById(R.id.goto_about).setOnClickListener(overflowClickListener);

    overflowMenu.setContentView(overflowLayout);
    overflowMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    overflowMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    overflowMenu.setFocusable(true);
    // A background drawable is set together with outside-touchable so that touches outside the
    // popup dismiss it.
    overflowMenu.setBackgroundDrawable(new BitmapDrawable());
    overflowMenu.setOutsideTouchable(true);
  }

  View.OnClickListener overflowClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      overflowMenu.dismiss();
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
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Returns to the fragment given to setCurrentFragment, then still lets the default
        // handling run.
        mainActivity.getNavigationFragment().switchFragment(this, currentFragment);
        return super.onOptionsItemSelected(item);
      case R.id.action_settings:
        startActivity(new Intent(getActivity(), SettingActivity.class));
        return true;
      case R.id.action_about:
        startActivity(new Intent(getActivity(), AboutActivity.class));
        return true;
      case R.id.action_more:
        if (overflowMenu == null) {
          createOverflowMenu();
        }

        // The y offset is the action bar height plus popupwindow_yoff plus 30 dp. For example, at
        // density 2 with a 96 px bar and a 16 px dimen, 96 + 16 + 60 = 172 px below the top right
        // corner of tabStrip's window.
        int extraOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
            getActivity().getResources().getDisplayMetrics());
        int actionBarHeight = ((MainActivity) getActivity()).getSupportActionBar().getHeight();

        overflowMenu.showAtLocation(tabStrip, Gravity.TOP | Gravity.RIGHT, 0,
            actionBarHeight + getResources().getDimensionPixelOffset(R.dimen.popupwindow_yoff) + extraOffset);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    viewDestroyed = true;
    // The spinner is turned off on the way out; while viewDestroyed stays true, updateLoading
    // keeps the counter at zero, so later reports cannot show it again.
    mainActivity.setSupportProgressBarIndeterminateVisibility(false);
  }

  /**
   * Image at pos on the page now shown; null if that page has not been created.
   */
  public WallpaperItem getFilterItem(int pos) {
    return pagerAdapter.getFilterItemAt(viewPager.getCurrentItem(), pos);
  }

  public String getFilterTag(int pos) {
    return pagerAdapter.getFilterTagAt(viewPager.getCurrentItem(), pos);
  }

  /**
   * Needs page 0 in filterFragments, which getItem puts there; before that, get(0) is null and
   * this throws. Re-registering as title provider makes the new keyword show as the title.
   */
  public void setKeyword(String tag) {
    filterFragments.get(0).setKeyword(tag);
    currentKeyword = tag;
    mainActivity.setTitleProvider(this);
  }

  public void setCurrentFragment(Fragment fragment) {
    this.currentFragment = fragment;
  }

  @Override
  public String getTitle() {
    return currentKeyword;
  }

  /**
   * Turns the drawer indicator off when going back to a CategoryManagerFragment and on otherwise.
   * It then removes every cached page in a transaction begun on the child manager and empties the
   * map, so getItem builds fresh pages with initialKeyword.
   */
  @Override
  public void clearFilters(FragmentTransaction transaction) {
    if (currentFragment instanceof CategoryManagerFragment) {
      mainActivity.getNavigationFragment().setDrawerIndicator(false);
    } else {
      mainActivity.getNavigationFragment().setDrawerIndicator(true);
    }
    transaction = childFragmentManager.beginTransaction();
    for (Map.Entry<Integer, FilterFragment> entry : filterFragments.entrySet()) {
      transaction.remove(entry.getValue());
    }
    transaction.commit();
    filterFragments.clear();
  }

  /**
   * One-page adapter whose pages are kept in filterFragments, so getItem hands back the same
   * FilterFragment for a position until clearFilters runs.
   */
  class SearchPagerAdapter extends FragmentPagerAdapter {

    String[] tabTitles;

    public SearchPagerAdapter(FragmentManager fm) {
      super(fm);
      // getPageTitle indexes this array by position, so it needs at least getCount entries.
      tabTitles = mainActivity.getResources().getStringArray(R.array.final_tab_option);
      // The outer map is created anew here, so each new view starts with no cached pages.
      filterFragments = new HashMap<Integer, FilterFragment>();
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment;
      if (filterFragments.containsKey(position)) {
        fragment = filterFragments.get(position);
      } else {
        fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putInt("page", position);
        // Single mode as this search's arguments asked for.
        args.putBoolean("is_single", isSingle);
        // New pages always start from initialKeyword; later keywords reach page 0 only through
        // setKeyword.
        args.putString("keyword", initialKeyword);

        fragment.setArguments(args);

        filterFragments.put(position, (FilterFragment) fragment);
      }

      return fragment;
    }

    @Override
    public int getCount() {
      // A single page, so position is always 0, which setKeyword relies on.
      return 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // pages are only destroyed once the whole view is gone
      if (viewDestroyed) {
        super.destroyItem(container, position, object);
      }
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return tabTitles[position];
    }

    /**
     * URL of the image at pos on the given page, or null when that page is not cached.
     */
    public String getFilterTagAt(int page, int pos) {
      return filterFragments.containsKey(page) ? filterFragments.get(page).getImageInfo(pos).url : null;
    }

    public WallpaperItem getFilterItemAt(int page, int pos) {
      return filterFragments.containsKey(page) ? filterFragments.get(page).getImageInfo(pos) : null;
    }
  }

  @Override
  public boolean handleBack() {
    mainActivity.getNavigationFragment().switchFragment(this, currentFragment);
    return true;
  }

  /**
   * The counter is shared, so overlapping loads keep the spinner on. For example, two starts give
   * 2, one end gives 1 and the spinner stays on, and the second end gives 0 and hides it.
   */
  @Override
  public void updateLoading(boolean loading) {

    if (loading) {
      loadingCount.incrementAndGet();
    } else {
      loadingCount.decrementAndGet();
    }

    // After the view is gone the counter is forced to 0, so a load that ends later (for example 0
    // going to -1) is put back to 0 and the spinner stays off.
    if (viewDestroyed) {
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
    // getFragments can return null when no child has been added, hence the check. Each child that
    // implements RefreshListener gets the same flag.
    List<Fragment> childFragments = getChildFragmentManager().getFragments();
    if (childFragments != null) {
      for (Fragment fragment : childFragments) {
        if (fragment instanceof RefreshListener) {
          ((RefreshListener) fragment).setRefreshing(refreshing);
        }
      }
    }
  }
}
