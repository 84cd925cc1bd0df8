/*
 * Callbacks for loading pages of WallpaperItem lists; each success variant receives the current
 * page's items, and two of them also get the accumulated list and paging counters.
 */
package com.pridelin.wallpaper.http;

import java.util.ArrayList;

import com.pridelin.wallpaper.util.WallpaperItem;

public interface LoadCallback {
	void onStart();
	void onSuccess(int pageSize, int currPageIndex, ArrayList<WallpaperItem> pageData, ArrayList<WallpaperItem> data, int page, int count);
//	第一次加载成功
	void onLoaded(int currPageIndex, ArrayList<WallpaperItem> pageData);
//	下拉加载成功
	void onRefreshed(int pageSize, int currPageIndex, ArrayList<WallpaperItem> pageData, ArrayList<WallpaperItem> data, int page, int count);
}
