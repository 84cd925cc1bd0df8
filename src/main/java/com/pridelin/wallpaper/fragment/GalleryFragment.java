/*
 * Hosts the local gallery as a two-page pager with a styled tab strip above it. onCreate keeps the
 * child fragment manager, and onCreateView styles the strip, attaches GalleryPagerAdapter to the
 * pager and then links the strip to the pager. The adapter creates a GalleryChildFragment for each
 * page, passing the page index as "position", which that fragment uses to choose two or three
 * columns.
 */
package com.pridelin.wallpaper.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridelin.wallpaper.view.CustomEdgeEffectViewPager;
import com.pridelin.wallpaper.view.viewpagerindicator.PagerSlidingTabStrip;
import com.pridelin.wtwallpaper.R;

/**
 * @file GalleryFragment.java
 * @brief 本地图库
 */
public class GalleryFragment extends Fragment {
    // 上下文对象
    private Context context;

    // 分页
    private CustomEdgeEffectViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private GalleryPagerAdapter pagerAdapter;
    private FragmentManager childFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child manager nests the pages inside this fragment, so they are saved and destroyed
        // together with it.
        childFragmentManager = getChildFragmentManager();
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, null);
        viewPager = (CustomEdgeEffectViewPager) view.findViewById(R.id.gallery_pager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.gallery_indicator);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        tabStrip.setBackgroundDrawable(getResources().getDrawable(R.color.tab_color));
        tabStrip.setUnderlineColorResource(R.color.indicator_color);
        tabStrip.setIndicatorColorResource(R.color.indicator_color);
        // The indicator is 4dp and the underline 1dp, converted to pixels with the screen density.
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, dm));
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, dm));
        tabStrip.setIsMatchParent(false);

        // The strip is linked after the adapter is set so it can read the page count and titles.
        pagerAdapter = new GalleryPagerAdapter(childFragmentManager);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);

        return view;
    }

    class GalleryPagerAdapter extends FragmentPagerAdapter {

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager adapter calls getItem only when no fragment exists yet for that page, and
            // the page index travels to the child under "position".
            Fragment fragment = new GalleryChildFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from crop_wallpaper_option by index, so that array needs at least two
            // entries.
            return getResources().getStringArray(R.array.crop_wallpaper_option)[position];
        }

        @Override
        public int getCount() {
            // Exactly two pages: index 0 is the two-column grid and index 1 the three-column grid.
            return 2;
        }
    }
}
