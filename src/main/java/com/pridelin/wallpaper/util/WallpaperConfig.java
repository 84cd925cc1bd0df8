/*
 * Holds process-wide flags in static atomic fields, and keeps the screen size and cached server
 * JSON in one private SharedPreferences file. The screen-size getters fall back to the live
 * display metrics. Every grid-cell size is derived from those getters, so a stored width or height
 * changes every later layout calculation. Recommend pages are keyed by list and page number and
 * categories by type, and every setter writes synchronously with commit.
 */
package com.pridelin.wallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.pridelin.wtwallpaper.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * App-wide settings. The flags live in memory only; the screen size and the offline caches of
 * the recommend lists and the category lists are kept in SharedPreferences.
 */
public class WallpaperConfig {
	/**
	 * Every key below lives in this single file, so changing the name leaves all previously stored
	 * values behind.
	 */
	private static final String PREFS_NAME = "wallpaper_config";

	/** True when the app was opened for the local gallery (tuku) only. */
	public static boolean localGalleryOnly = false;
	/** 1 = rolling (double-width) wallpapers, 2 = single-screen wallpapers. */
	public static AtomicInteger wallpaperMode = new AtomicInteger(1);
	/** Drawer section: 0 rolling/single, 1 tuku, 3 recommend, 4 colour. */
	public static AtomicInteger drawerSection = new AtomicInteger(0);
	/** Whether the network was available at the last check. */
	public static AtomicBoolean networkAvailable = new AtomicBoolean(false);

	/**
	 * All accessors go through here so that every key lands in the same preferences file.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The stored screen width in px, or the display width when none is stored. */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Once a width has been stored it takes precedence over the display, so later display
		// changes such as rotation are no longer reflected.
		return prefs(context).getInt("screen_width", dm.widthPixels);
	}

	/** The stored screen height in px, or the display height when none is stored. */
	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return prefs(context).getInt("screen_height", dm.heightPixels);
	}

	public static void setScreenWidth(int width, Context context) {
		// commit writes synchronously and blocks the calling thread until the value is on disk;
		// its boolean result is ignored here and in every setter below.
		prefs(context).edit().putInt("screen_width", width).commit();
	}

	public static void setScreenHeight(int height, Context context) {
		prefs(context).edit().putInt("screen_height", height).commit();
	}

	/** Single mode: three columns with single_spacing between them and at both sides. */
	public static int getSingleItemWidth(Context context) {
		int spacing = context.getResources().getDimensionPixelSize(R.dimen.single_spacing);
		// Example: width 720 and spacing 12 give (720 - 48) / 3 = 224, and integer division drops
		// any remainder.
		return (getScreenWidth(context) - 4 * spacing) / 3;
	}

	/** A cell has the screen's proportions. */
	public static int getSingleItemHeight(Context context) {
		// The long cast keeps width times height from overflowing int before the division; for
		// example 224 * 1280 / 720 = 398.
		return (int) ((long) getSingleItemWidth(context) * getScreenHeight(context) / getScreenWidth(context));
	}

	/** Rolling mode: two columns with rolling_spacing between them and at both sides. */
	public static int getRollingItemWidth(Context context) {
		int spacing = context.getResources().getDimensionPixelSize(R.dimen.rolling_spacing);
		// Example: width 720 and spacing 10 give (720 - 30) / 2 = 345.
		return (getScreenWidth(context) - 3 * spacing) / 2;
	}

	/** A rolling wallpaper is twice the screen width, so a cell has 2W x H proportions. */
	public static int getRollingItemHeight(Context context) {
		// Example: 345 * 1280 / (2 * 720) = 441600 / 1440 = 306.67, which truncates to 306.
		return (int) ((long) getRollingItemWidth(context) * getScreenHeight(context) / (2L * getScreenWidth(context)));
	}

	/** Category grid: two square columns with category_spacing between them and at both sides. */
	public static int getCategoryItemWidth(Context context) {
		int spacing = context.getResources().getDimensionPixelSize(R.dimen.category_spacing);
		// Same formula as the rolling width but with its own spacing resource; width 720 and
		// spacing 8 give (720 - 24) / 2 = 348.
		return (getScreenWidth(context) - 3 * spacing) / 2;
	}

	/** Scales a size given for a 320 px wide screen to this screen's width. */
	public static int scaleForScreen(int value, Context context) {
		// Multiplying before dividing keeps precision: 10 on a 720 px screen gives 7200 / 320 =
		// 22, truncated from 22.5.
		return value * getScreenWidth(context) / 320;
	}

	/** Page count of recommend list 1; 0 when none is stored. */
	public static int getTotalPage1(Context context) {
		// The default of 0 means that nothing has been cached for this list.
		return prefs(context).getInt("recom1_total_page", 0);
	}

	public static void setTotalPage1(Context context, int totalPage) {
		prefs(context).edit().putInt("recom1_total_page", totalPage).commit();
	}

	/** Page count of recommend list 2; 0 when none is stored. */
	public static int getTotalPage2(Context context) {
		return prefs(context).getInt("recom2_total_page", 0);
	}

	public static void setTotalPage2(Context context, int totalPage) {
		prefs(context).edit().putInt("recom2_total_page", totalPage).commit();
	}

	/** The stored JSON of one page of recommend list 1, or null. */
	public static String getRecom1Page(Context context, int page) {
		// Each page has its own key, the prefix followed by the page number, so pages are stored
		// and read independently.
		return prefs(context).getString("recom1_page_" + page, null);
	}

	public static void setRecom1Page(Context context, int page, String json) {
		prefs(context).edit().putString("recom1_page_" + page, json).commit();
	}

	/** The stored JSON of one page of recommend list 2, or null. */
	public static String getRecom2Page(Context context, int page) {
		return prefs(context).getString("recom2_page_" + page, null);
	}

	public static void setRecom2Page(Context context, int page, String json) {
		prefs(context).edit().putString("recom2_page_" + page, json).commit();
	}

	/** The stored category JSON for a type (1 normal, 2 single), or null. */
	public static String getCategoryJson(Context context, int type) {
		// Each type gets its own key, so the two category lists never overwrite each other.
		return prefs(context).getString("category_json_" + type, null);
	}

	public static void setCategoryJson(Context context, int type, String json) {
		prefs(context).edit().putString("category_json_" + type, json).commit();
	}
}
