// Stand-in for the app's modified Volley factory (obfuscated there as com.android.volley.toolbox.k).
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {
	/** A queue with a disk cache of maxCacheBytes in cacheDir and threads worker threads. */
	public static RequestQueue newRequestQueue(Context context, String cacheDir, int maxCacheBytes, int threads) {
		return new RequestQueue(new DiskBasedCache(new File(cacheDir), maxCacheBytes), threads);
	}
}
