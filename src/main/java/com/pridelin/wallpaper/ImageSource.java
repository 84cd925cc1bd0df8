/*
 * Supplies wallpaper items by index, plus their Context, to ThumbGridAdapter.
 */
package com.pridelin.wallpaper;

import android.content.Context;

import com.pridelin.wallpaper.util.WallpaperItem;

public interface ImageSource{
	
	public int getCount();

	public WallpaperItem getImageInfo(int index);
	
	public Context getContext();
	
}
