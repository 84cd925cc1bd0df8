/*
 * Starts an AsyncTask on the shared thread pool executor, letting several such tasks run in
 * parallel.
 */
package com.pridelin.wallpaper.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class AsyncTaskUtils {

  public static <P> void executeParallel(
      AsyncTask<P, ?, ?> task, P... params) {
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
  }

}
