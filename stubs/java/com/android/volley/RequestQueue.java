// Stand-in for the app's modified Volley RequestQueue (obfuscated there as com.android.volley.m):
// a disk cache plus a fixed pool of worker threads that the image loader runs its work on.
package com.android.volley;

import com.android.volley.toolbox.DiskBasedCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {
	private final DiskBasedCache cache;
	private final ExecutorService pool;

	public RequestQueue(DiskBasedCache cache, int threads) {
		this.cache = cache;
		this.pool = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "volley-worker");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** Runs the work on one of the queue's threads; a stopped queue drops it, as Volley does. */
	public void add(Runnable work) {
		if (!pool.isShutdown()) {
			pool.execute(work);
		}
	}

	/** Stops the queue. */
	public void stop() {
		pool.shutdownNow();
	}

	/** The disk cache. */
	public DiskBasedCache getCache() {
		return cache;
	}

	/** Changes the disk cache limit to the given number of bytes. */
	public void setCacheSize(int bytes) {
		cache.setMaxSize(bytes);
	}
}
