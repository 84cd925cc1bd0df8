/*
 * Runs one background thread that, for each load() request, fetches a page of wallpaper metadata
 * when it is needed and decodes the bitmaps for the listener's display indices, posting each
 * result to a TaskQueue. load, cancel and shutdown coordinate with the worker through this
 * object's monitor: the idle worker sets waiting and notifies, and waitForIdle blocks until then.
 * Each load increments requestCount, and every posted runnable compares its captured id with that
 * count, so results from a superseded request are dropped and their bitmaps recycled.
 */
package com.pridelin.wallpaper;

import android.graphics.Bitmap;

import com.pridelin.wallpaper.util.ContentLoader;
import com.pridelin.wallpaper.util.Logger;
import com.pridelin.wallpaper.util.RemoteXmlParser;
import com.pridelin.wallpaper.util.ThumbnailUrlHandler;
import com.pridelin.wallpaper.util.WallpaperIdHandler;
import com.pridelin.wallpaper.util.WallpaperItem;

import java.io.File;
import java.util.HashMap;

class ImageFetcher {

	private HashMap<Integer, WallpaperItem> cache;
	private TaskQueue callbacks;
	private int position = -1;
	private ImageFetchListener listener;
	private int totalCount = -1;
	private int requestCount;
	private String urlTemplate;
	private volatile boolean stopped = true;
	private boolean waiting = false;
	private boolean destroyed = false;
	private Thread thread;

	private class FetchRunnable implements Runnable {
		private Runnable createResultRunnable(final int r, final int c,
				final RotatedBitmap rotated, final int requestId) {
			return new Runnable() {
				@Override
				public void run() {
					// The check runs on the queue's thread, so a newer load() that has already
					// incremented requestCount makes this result stale.
					if (requestId == requestCount) {
						listener.onImageLoaded(r, c, totalCount, rotated);
					} else if (rotated != null) {
						rotated.recycle();
					}
				}
			};
		}

		private Runnable createErrorRunnable(final int requestId) {
			return new Runnable() {
				@Override
				public void run() {
					if (requestId == requestCount) {
						listener.onDataLoaded();
					}
				}
			};
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				Logger.debug("ImageGetter", "run");
				synchronized (ImageFetcher.this) {
					// The worker sleeps while stopped, before any load (position -1), or after
					// finishing a page, and exits for good once destroyed is set.
					while (stopped || destroyed || position == -1) {
						Logger.debug("ImageGetter", "aaaa");
						if (destroyed) {
							return;
						}
						// Setting waiting and notifying is what lets waitForIdle in load or
						// shutdown return.
						waiting = true;
						ImageFetcher.this.notify();
						try {
							ImageFetcher.this.wait();
						} catch (InterruptedException ex) {
							// ignored.
						}
						waiting = false;
					}
				}
				fetchPage();
				synchronized (ImageFetcher.this) {
					Logger.debug("ImageGetter", "bbbb");
					// Clearing position makes the worker go back to sleep after one page until the
					// next load().
					position = -1;
				}
			}
		}

		private void fetchPage() {
			int rows[] = listener.getDisplayIndices();
			for (int i = 0; i < rows.length; i++) {
				Logger.debug("hello", "executeRequest");
				if (stopped)
					return;
				// Media store mode scales the position into blocks of six, so position 3 and row 2
				// give col 12 + 2 = 14; otherwise the position is used directly as the base.
				int row = rows[i], base = 0;
				if (listener.isMediaStore()) {
					base = (position - 1) * 6;
				} else {
					base = position;
				}
				int col = base + row;
				Logger.debug("aaa", "1111 num = " + col + " count = " + totalCount);
				// totalCount of -1 means the total is still unknown, so only negative columns are
				// skipped until a page has been parsed.
				if (col < 0 || (totalCount != -1 && col >= totalCount)) {
					continue;
				}
				if (!listener.shouldLoad(base, row)) {
					continue;
				}
				// Metadata is fetched when the total is unknown or the cache has no entry for this
				// column, and only for remote sources, which have a URL template.
				if ((totalCount == -1 || cache.get(col) == null)
						&& urlTemplate != null) {
					int pos = position;
					if (listener.isMediaStore()) {

						// Indices 6 to 11 read the page for the next position and indices 12 and
						// up read the one for the previous position.
						if (i > 5 && i < 12 ) {
							pos = pos+1;
						} else if(i >= 12){
							pos = pos-1;
						}
						// The page number replaces the "*" in the template, and the handler fills
						// the cache from a base of 120 per page; for example, pos 45 gives page 3
						// and base 240.
						ThumbnailUrlHandler handler = new ThumbnailUrlHandler(cache, (pos / 20) * 120);
						String url = urlTemplate.replace("*",
								String.valueOf(((pos / 20) + 1)));
						RemoteXmlParser parser = new RemoteXmlParser(url,
								handler);
						try {

							parser.parse();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A parse failure is only printed, and a total of -1 or 0 from the handler
						// skips this cell.
						totalCount = handler.getTotal();
						if (totalCount == -1 || totalCount == 0) {
							continue;
						}
					} else {

						// Index 1 reads the page for the next position and index 2 the one for the
						// previous position; for example, pos 45 gives page 3 and a cache base of
						// 40.
						if(i == 1){
							pos = pos+1;
						}else if(i == 2){
							pos = pos-1;
						}
						
						WallpaperIdHandler handler = new WallpaperIdHandler(cache, (pos / 20) * 20);
						String url = urlTemplate.replace("*",
								String.valueOf(((pos / 20) + 1)));					
						Logger.debug("hello", "url = " + url);
						RemoteXmlParser parser = new RemoteXmlParser(url,
								handler);
						try {
							parser.parse();
						} catch (Exception e) {
							e.printStackTrace();
						}
						totalCount = handler.getTotal();
						if (totalCount == -1 || totalCount == 0) {
							continue;
						}
					}
				}
				if (stopped)
					return;
				String path = null;
				String[] folderPath = listener.getFolderPaths();
				String suffix = "";
				String name = "";
				// The folder index is 0 for the media store, 2 for local files (which also get a
				// ".jpg" suffix and take the total from the cache size), and 1 for remote sources.
				if (listener.isMediaStore()) {
					path = folderPath[0];
				} else if (urlTemplate == null) {
					path = folderPath[2];
					totalCount = cache.size();
					suffix = ".jpg";
				} else {
					path = folderPath[1];
				}
				Logger.debug("aaa", "num = " + col + " count = " + totalCount);
				name = path
						+ File.separatorChar
						+ cache.get(col).name + suffix;
				File tmpFile = new File(name);
				if (stopped)
					return;
				Bitmap bitmap = null;
				bitmap = ContentLoader.loadBitmap(name);
				// A bitmap decoded after cancel() is recycled at once instead of being posted.
				if (bitmap != null) {
					if (stopped) {
						bitmap.recycle();
						return;
					}
					// Each result carries rotation 0 and the request id that was current when it
					// was posted.
					callbacks.post(createResultRunnable(position, row,
							new RotatedBitmap(bitmap, 0), requestCount));
				}
			}
			// The completion runnable that calls onDataLoaded is posted only when the loop runs to
			// the end; an early return on stop skips it.
			callbacks.post(createErrorRunnable(requestCount));
		}

	}

	// url 模板
	public ImageFetcher(String urlTemplate) {
		// The thread starts at once but stays idle, because stopped is true and position is -1
		// until load() runs.
		this.urlTemplate = urlTemplate;
		thread = new Thread(new FetchRunnable());
		thread.setName("ImageGettter");
		thread.start();
	}

	/**
	 * Setting stopped makes fetchPage return at its next check, and after shutdown the null thread
	 * turns any call into an AssertionError.
	 */
	public synchronized void cancel() {
		if (thread == null)
			throw new AssertionError();
		stopped = true;
	}

	/**
	 * wait() releases the monitor, so the worker can enter, set waiting and notify; the method
	 * returns with the monitor held again.
	 */
	private synchronized void waitForIdle() {
		cancel();
		while (!waiting) {
			try {
				this.wait();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * destroyed is set only once the worker is idle, and the notify wakes it so it sees the flag
	 * and returns, letting join finish.
	 */
	public void shutdown() {
		synchronized (this) {
			waitForIdle();
			destroyed = true;
			this.notify();
		}
		try {
			thread.join();
		} catch (InterruptedException ex) {
			// ignore
		}
		thread = null;
	}

	/**
	 * The fields are replaced only while the worker waits, so fetchPage can then read them without
	 * locking; clearing stopped and notifying starts the new page.
	 */
	public synchronized void load(int position, ImageFetchListener listener,
			HashMap<Integer, WallpaperItem> cache, TaskQueue callbacks) {
		waitForIdle();
		this.position = position;
		this.listener = listener;
		this.cache = cache;
		this.callbacks = callbacks;
		requestCount++;
		stopped = false;
		this.notify();
	}

}
