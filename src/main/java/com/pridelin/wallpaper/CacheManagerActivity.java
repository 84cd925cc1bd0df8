/*
 * Shows how storage splits into thumbnail cache, wallpaper cache, other data and free space, both
 * as formatted sizes and as a bar of four weighted child views in colorsLayout. onResume
 * recomputes the sizes through StorageUtils each time the screen becomes visible. Each clear
 * button deletes one cache after a one-second delay behind a blocking progress dialog, then
 * recomputes. When storage is not ready, a toast appears and the last computed values, or zero
 * before any computation, are displayed.
 */
package com.pridelin.wallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.wallpaper.util.Logger;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wtwallpaper.R;

public class CacheManagerActivity extends ActionBarActivity implements
        View.OnClickListener {
    private Context context;

    private TextView sdcardSizeView;
    private TextView thumbCacheSizeView;
    private TextView wallpaperCacheSizeView;
    private TextView otherSizeView;
    private TextView freeSpaceView;
    private Button clearThumbButton;
    private Button clearWallpaperButton;

    private LinearLayout colorsLayout;

    /**
     * Sizes from the most recent refresh that found storage ready; they keep their earlier values,
     * or 0 before any such refresh, when storage is not ready.
     */
    private long sdcardSize;
    private long thumbCacheSize;
    private long wallpaperCacheSize;
    private long otherSize;
    private long freeSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cache_manager_activity);
        context = this;

        initViews();
        bindClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing in onResume rather than onCreate keeps the figures current after the user
        // returns from another screen.
        refreshCacheSizes();
        Logger.debug("heollo", "onResume");
    }

    private void initViews() {
        sdcardSizeView = (TextView) findViewById(R.id.textView_sdcard_size);
        thumbCacheSizeView = (TextView) findViewById(R.id.textView_thumb_cache_size);
        wallpaperCacheSizeView = (TextView) findViewById(R.id.textView_wallpaper_cache_size);
        otherSizeView = (TextView) findViewById(R.id.textView_other_size);
        freeSpaceView = (TextView) findViewById(R.id.textView_free_space_size);
        clearThumbButton = (Button) findViewById(R.id.button_clear_thumb_cache);
        clearWallpaperButton = (Button) findViewById(R.id.button_clear_wallpaper_cache);

        colorsLayout = (LinearLayout) findViewById(R.id.linearLayout_colors);
    }

    private void refreshCacheSizes() {
        if (StorageUtils.isStorageReady()) {
            sdcardSizeView.setText(R.string.calculating);
            thumbCacheSizeView.setText(R.string.calculating);
            wallpaperCacheSizeView.setText(R.string.calculating);
            otherSizeView.setText(R.string.calculating);
            freeSpaceView.setText(R.string.calculating);

            sdcardSize = StorageUtils.getTotalSize();
            thumbCacheSize = StorageUtils.getThumbCacheSize();
            wallpaperCacheSize = StorageUtils.getWallpaperCacheSize();
            freeSpace = StorageUtils.getAvailableSize();
            // "Other" is whatever part of the total is neither cache nor free space; for example,
            // a total of 1000, thumbnails 100, wallpapers 200 and free 400 gives 300.
            otherSize = (sdcardSize - thumbCacheSize - wallpaperCacheSize - freeSpace);
        } else {
            Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT)
                    .show();
        }

        // This block runs even when storage is not ready, so the views then show the previously
        // stored sizes.
        sdcardSizeView.setText(StorageUtils.formatSize(sdcardSize));
        thumbCacheSizeView.setText(StorageUtils.formatSize(thumbCacheSize));
        wallpaperCacheSizeView.setText(StorageUtils.formatSize(wallpaperCacheSize));
        otherSizeView.setText(StorageUtils.formatSize(otherSize));
        freeSpaceView.setText(StorageUtils.formatSize(freeSpace));

        // The order must match the children of colorsLayout: index 0 is thumbnails, 1 wallpapers,
        // 2 other, 3 free. The layout needs at least four children.
        long size[] = { thumbCacheSize, wallpaperCacheSize, otherSize, freeSpace };
        for (int i = 0; i < size.length; i++) {
            Logger.debug("hello", "" + size[i]);
            ((LinearLayout.LayoutParams) colorsLayout.getChildAt(i).getLayoutParams()).weight = size[i];
            // Segments of size zero are hidden so they take no space in the bar.
            if (size[i] == 0) {
                colorsLayout.getChildAt(i).setVisibility(View.GONE);
            } else {
                colorsLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindClickListeners() {
        clearThumbButton.setOnClickListener(this);
        clearWallpaperButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_clear_thumb_cache:
                if (StorageUtils.isStorageReady()) {
                    // The indeterminate dialog cannot be cancelled, which keeps the user from
                    // starting another action while the cache is being cleared.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.deleting_thumb_cache));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // After 1000 ms the deletion runs on the main thread through the button's
                    // handler, so the dialog is drawn first; refreshCacheSizes then updates both
                    // the text and the bar.
                    clearThumbButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StorageUtils.clearThumbCaches();
                            progressDialog.dismiss();
                            refreshCacheSizes();
                        }
                    }, 1000);
                } else {
                    Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.button_clear_wallpaper_cache:
                if (StorageUtils.isStorageReady()) {
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.deleting_wallpaper_cache));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Same sequence as the thumbnail branch, but it clears only the wallpaper
                    // cache before the refresh.
                    clearWallpaperButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StorageUtils.clearWallpaperCaches();
                            progressDialog.dismiss();
                            refreshCacheSizes();
                        }
                    }, 1000);
                } else {
                    Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.imageView_back:
                finish();
                break;
        }

    }
}
