/*
 * Callbacks that ImageFetcher uses to choose cells, find folders and deliver decoded bitmaps.
 */
package com.pridelin.wallpaper;

interface ImageFetchListener {
	public void onImageLoaded(int r, int c, int total, RotatedBitmap rotated);

	public void onDataLoaded();

	public boolean isMediaStore();

	public boolean shouldLoad(int pos, int col);

	public int[] getDisplayIndices();

	public String[] getFolderPaths();

}
