// Stand-in for the app's modified Volley ImageLoader (obfuscated there as com.android.volley.toolbox.h):
// loads http URLs (through the queue's disk cache) and local file paths into ImageViews, keeping
// decoded bitmaps in a memory cache and delivering on the main thread.
package com.android.volley.toolbox;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

	/** Memory cache of decoded bitmaps (h's cache interface). */
	public interface ImageCache {
		Bitmap getBitmap(String url);

		void putBitmap(String url, Bitmap bitmap);
	}

	/** Called on the main thread after a result was set on the view; loaded is false on error. */
	public interface ImageSetListener {
		void onImageSet(boolean loaded, ImageView view, BitmapDrawable drawable);
	}

	/** Receives the outcome of one request (h.d). */
	public interface ImageListener {
		/** drawable is null while the request is still running. */
		void onResponse(ImageContainer container, BitmapDrawable drawable);

		void onErrorResponse(ImageContainer container);
	}

	/** Handle on one request (h.c). */
	public static class ImageContainer {
		final ImageView view;
		final String url;
		final ImageListener listener;
		volatile boolean cancelled;

		ImageContainer(ImageView view, String url, ImageListener listener) {
			this.view = view;
			this.url = url;
			this.listener = listener;
		}

		/** Nothing is delivered for this request any more. */
		public void cancelRequest() {
			cancelled = true;
		}
	}

	private final RequestQueue queue;
	private final ImageCache cache;
	private final Resources resources;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(RequestQueue queue, ImageCache cache, Resources resources) {
		this.queue = queue;
		this.cache = cache;
		this.resources = resources;
	}

	/**
	 * A listener that shows defaultRes while loading and errorRes on failure (colour or drawable
	 * resources, 0 = leave the view as it is), sets the loaded bitmap, then calls cb if not null.
	 * The boolean is accepted as the callers pass it; it changes nothing.
	 */
	public static ImageListener getImageListener(final ImageView view, final int defaultRes, final int errorRes,
			boolean flag, final ImageSetListener cb) {
		return new ImageListener() {
			@Override
			public void onResponse(ImageContainer container, BitmapDrawable drawable) {
				if (drawable == null) {
					if (defaultRes != 0) {
						view.setImageResource(defaultRes);
					}
					return;
				}
				view.setImageDrawable(drawable);
				if (cb != null) {
					cb.onImageSet(true, view, drawable);
				}
			}

			@Override
			public void onErrorResponse(ImageContainer container) {
				if (errorRes != 0) {
					view.setImageResource(errorRes);
				}
				if (cb != null) {
					cb.onImageSet(false, view, null);
				}
			}
		};
	}

	/** Loads url at full size. */
	public ImageContainer get(ImageView view, String url, ImageListener listener) {
		return get(view, url, listener, 0, 0);
	}

	/**
	 * Loads url (http or a local file path), scaled down towards maxW x maxH when they are not 0.
	 * Results reach the listener only while view.getTag() still equals url.
	 */
	public ImageContainer get(ImageView view, final String url, ImageListener listener,
			final int maxW, final int maxH) {
		final ImageContainer container = new ImageContainer(view, url, listener);
		final String key = "#W" + maxW + "#H" + maxH + url;
		Bitmap cached = cache.getBitmap(key);
		if (cached != null && !cached.isRecycled()) {
			deliver(container, cached);
			return container;
		}
		deliver(container, null);
		queue.add(new Runnable() {
			@Override
			public void run() {
				if (container.cancelled) {
					return;
				}
				Bitmap bitmap = null;
				try {
					bitmap = decode(fetch(url), maxW, maxH);
				} catch (Exception | OutOfMemoryError ignored) {
					// delivered as an error below
				}
				if (bitmap != null) {
					cache.putBitmap(key, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							if (isCurrent(container)) {
								container.listener.onErrorResponse(container);
							}
						} else {
							deliver(container, result);
						}
					}
				});
			}
		});
		return container;
	}

	/** Empties the memory cache without recycling its bitmaps. */
	public void clearMemoryCache() {
		if (cache instanceof LruCache) {
			((LruCache<?, ?>) cache).evictAll();
		}
	}

	private void deliver(ImageContainer container, Bitmap bitmap) {
		if (isCurrent(container)) {
			container.listener.onResponse(container,
					bitmap == null ? null : new BitmapDrawable(resources, bitmap));
		}
	}

	private static boolean isCurrent(ImageContainer container) {
		return !container.cancelled && container.url != null
				&& container.url.equals(container.view.getTag());
	}

	/** The file holding url's bytes: the disk cache entry for http URLs, else the path itself. */
	private File fetch(String url) throws IOException {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return new File(url);
		}
		DiskBasedCache disk = queue.getCache();
		File file = disk.get(url);
		if (file != null) {
			return file;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				return disk.put(url, in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Decodes the file, halving its size while it stays at least maxW x maxH (0 = any). */
	private static Bitmap decode(File file, int maxW, int maxH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxW > 0 || maxH > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			options.inJustDecodeBounds = false;
			int sample = 1;
			while ((maxW == 0 || options.outWidth / (sample * 2) >= maxW)
					&& (maxH == 0 || options.outHeight / (sample * 2) >= maxH)) {
				sample *= 2;
			}
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
