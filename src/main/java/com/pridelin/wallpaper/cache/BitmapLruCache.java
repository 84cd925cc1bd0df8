/*
 * Adapts Android's LruCache to Volley's ImageCache, keying decoded bitmaps by URL and evicting the
 * least recently used ones first.
 */
package com.pridelin.wallpaper.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded bitmaps for the image loaders, limited by the bitmaps' byte count.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Sizing by byte count makes maxBytes a byte budget: a 100x100 ARGB_8888 bitmap counts as
		// 40000.
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
