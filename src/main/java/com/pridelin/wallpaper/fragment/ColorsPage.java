/*
 * Hosts the color section: a tab strip over a view pager whose pages are ColorListFragment
 * instances, one per title in the color_indicator array. Each page is told its position so it
 * loads the matching type. The page registers itself as the activity's title provider and adds a
 * color picker menu item that fills a bitmap with the picked color and sets it as the wallpaper. A
 * position-keyed cache of page fragments, created by the pager adapter, is what clearFilters later
 * removes from the child fragment manager.
 */
package com.pridelin.wallpaper.fragment;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.colorpick.ColorPickerDialog;
import com.pridelin.wallpaper.colorpick.ColorPickerUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.view.CustomEdgeEffectViewPager;
import com.pridelin.wallpaper.view.viewpagerindicator.PagerSlidingTabStrip;
import com.pridelin.wtwallpaper.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ColorsPage extends Fragment implements MainActivity.TitleProvider, FragmentCleaner {
	private MainActivity activity;
	
	private FragmentManager fragmentManager;
	private CustomEdgeEffectViewPager viewPager;
	private ColorsPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	
	private String title;
	
	ColorPickerDialog colorPicker;
	/**
	 * Created in the ColorsPagerAdapter constructor, so it is null until onCreateView has run.
	 */
	HashMap<Integer, Fragment> fragments;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		// The child manager is used because the pages live inside this fragment.
		fragmentManager = getChildFragmentManager();
		title = activity.getResources().getString(R.string.color_wallpaper);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.colors_page_layout, null);
		
		viewPager = (CustomEdgeEffectViewPager) rootView.findViewById(R.id.color_manager_pager);
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.color_manager_indicator);
	    tabStrip.setIsMatchParent(false);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		tabStrip.setBackgroundDrawable(getResources().getDrawable(R.color.tab_color));
		tabStrip.setUnderlineColorResource(R.color.indicator_color);
	    tabStrip.setIndicatorColorResource(R.color.indicator_color);
	    // Converts 4 dp and 1 dp to pixels with the display density; for example, at density 2.0
	    // the indicator is 8 px and the underline 2 px.
	    tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
	    tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));

		pagerAdapter = new ColorsPagerAdapter(fragmentManager);
		viewPager.setAdapter(pagerAdapter);
		// Keeps pages within two of the current one alive, so switching to a nearby tab does not
		// rebuild a list and rerun its loading thread.
		viewPager.setOffscreenPageLimit(2);
		tabStrip.setViewPager(viewPager);
		
		// Done in onCreateView, so the title provider is set again each time the view is rebuilt.
		activity.setTitleProvider(this);
		setHasOptionsMenu(true);
		
		return rootView;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater menuInflater = activity.getMenuInflater();
        menuInflater.inflate(R.menu.color_menu, menu);
        int iconSize = 24;
        MenuIconHelper.setMenuIcon(activity, menu.findItem(R.id.action_color_picker), R.raw.ic_brush_24px, iconSize, iconSize);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		
		switch(item.getItemId()) {
		case R.id.action_color_picker : {
			
			// Built once, so later taps reopen the same dialog with the same listener.
			if (colorPicker == null) {
				colorPicker = new ColorPickerDialog(activity, R.style.ColorPickDialog, ColorPickerUtils.getInitialColor(activity));
				colorPicker.setOnColorPickListener(new ColorPickerDialog.OnColorPickListener() {
					@Override
					public void onColorPicked(int color) {
						Toast.makeText(activity, activity.getResources().getString(R.string.set_color_wallpaper), Toast.LENGTH_SHORT).show();
						WallpaperManager manager = WallpaperManager.getInstance(getActivity());
						int width = manager.getDesiredMinimumWidth();
						int height = manager.getDesiredMinimumHeight();
						// Same fallback as the detail dialog: a desired size of 0 or less uses the
						// screen size.
						if (width <= 0 || height <= 0) {
							width = WallpaperConfig.getScreenWidth(activity);
							height = WallpaperConfig.getScreenHeight(activity);
						}

						Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						bitmap.eraseColor(color);
						
						try {
							// Encoded to JPEG by toStream; recycle in finally frees the bitmap
							// even if setStream throws.
							manager.setStream(toStream(bitmap));
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							bitmap.recycle();
						}
					}
				});
				colorPicker.setAlphaEnabled(true);
				colorPicker.setCancelable(true);
			}
			
			colorPicker.show();
			break;
		}
			
		default:
			// Other items get the default handling.
			success = super.onOptionsItemSelected(item);
			break;
		}
		
		return success;
	}
	
	/**
	 * Same JPEG-at-quality-100 conversion as ColorShowFragment.toStream.
	 */
	public InputStream toStream(Bitmap bitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing here keeps the picker window from outliving this page's views.
		if(colorPicker != null){
			colorPicker.dismiss();
		}
	}
	
	class ColorsPagerAdapter extends FragmentPagerAdapter {
		String[] titles;

		public ColorsPagerAdapter(FragmentManager fm) {
			super(fm);
			titles = getActivity().getResources().getStringArray(R.array.color_indicator);
			fragments = new HashMap<Integer, Fragment>();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			if (fragments.containsKey(position)) {
				fragment = fragments.get(position);
			} else {
				fragment = new ColorListFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				bundle.putBoolean("favorite", false);
				fragment.setArguments(bundle);
				
				fragments.put(position, fragment);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void clearFilters(FragmentTransaction transaction) {
		FragmentTransaction tran = fragmentManager.beginTransaction();
		
		for(Map.Entry<Integer, Fragment> entry : fragments.entrySet()){
			tran.remove(entry.getValue());
		}
		tran.commit();
		
		fragments.clear();
	}
}
