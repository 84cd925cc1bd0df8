/*
 * Hands Runnables to one Handler bound to the main looper, so posted work runs on the main thread
 * in the order it was posted.
 */
package com.pridelin.wallpaper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work on the main thread, in order. Work may be posted from any thread; reset and
 * clear drop whatever has not run yet.
 */
public class TaskQueue {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void post(Runnable r) {
		handler.post(r);
	}

	public void reset() {
		// Passing null removes every pending callback and message of this handler; work that is
		// already running is not stopped.
		handler.removeCallbacksAndMessages(null);
	}

	public void clear() {
		handler.removeCallbacksAndMessages(null);
	}
}
