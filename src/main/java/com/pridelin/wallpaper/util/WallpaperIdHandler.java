/*
 * Adds no behaviour to ThumbnailUrlHandler and only hands the shared cache and the starting offset
 * to its constructor.
 */
package com.pridelin.wallpaper.util;

import java.util.HashMap;

/**
 * Reads a wallpaper list, in the same format as ThumbnailUrlHandler: the i-th wallpaper goes into
 * the cache at offset + i.
 */
public class WallpaperIdHandler extends ThumbnailUrlHandler {

	public WallpaperIdHandler(HashMap<Integer, WallpaperItem> cache, int offset) {
		super(cache, offset);
	}
}
