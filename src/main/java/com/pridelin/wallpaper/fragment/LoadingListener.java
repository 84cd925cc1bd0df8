/*
 * Loading-state callback, with one process-wide counter of outstanding loads that implementers
 * share.
 */
package com.pridelin.wallpaper.fragment;

import java.util.concurrent.atomic.AtomicInteger;

public interface LoadingListener {
  public static AtomicInteger loadingCount = new AtomicInteger(0);

  void updateLoading(boolean loading);
}
