/*
 * Contract for removing a host's child filter fragments within a transaction.
 */
package com.pridelin.wallpaper.fragment;

import android.support.v4.app.FragmentTransaction;

public interface FragmentCleaner {
  void clearFilters(FragmentTransaction transaction);
}
