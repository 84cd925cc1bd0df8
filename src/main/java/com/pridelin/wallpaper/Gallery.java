/*
 * Hosts GalleryFragment and owns the shared image plumbing: an 8 MiB in-memory bitmap cache and a
 * Volley request queue whose disk cache size comes from the stored cache-size position.
 */
package com.pridelin.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pridelin.wallpaper.cache.BitmapLruCache;
import com.pridelin.wallpaper.fragment.GalleryFragment;

public class Gallery extends ActionBarActivity {
	private BitmapLruCache memoryCache;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		memoryCache = new BitmapLruCache(8 * 1024 * 1024);
		SharedPreferences preferences = getSharedPreferences("cache_manager", Context.MODE_PRIVATE);
		int cacheSize = preferences.getInt("cache_size_position", 2);
		// Position 1 gives 50 MiB, 2 (the default when unset) 100 MiB, 3 200 MiB, and anything
		// else 30 MiB; LauncherActivity trims the cache above matching limits.
		switch (cacheSize) {
		case 1:
			cacheSize = 50 * 1024 * 1024;
			break;
		case 2:
			cacheSize = 100 * 1024 * 1024;
			break;
		case 3:
			cacheSize = 200 * 1024 * 1024;
			break;
		default:
			cacheSize = 30 * 1024 * 1024;
			break;
		}
		requestQueue = Volley.newRequestQueue(this,
				Environment.getExternalStorageDirectory() + "/pridelin_wallpaper/cache/", cacheSize,
				3);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GalleryFragment()).commit();
	}

	public BitmapLruCache getMemoryCache() {
		return memoryCache;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers when the activity goes away.
		requestQueue.stop();
	}
}
