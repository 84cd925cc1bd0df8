/*
 * Callback that turns a refresh indicator on or off.
 */
package com.pridelin.wallpaper.fragment;

public interface RefreshListener {
  void setRefreshing(boolean refreshing);
}
