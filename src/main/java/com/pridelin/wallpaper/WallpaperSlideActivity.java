/*
 * Full-screen swipeable wallpaper viewer: a gallery shows one page per position, and a fetcher
 * loads the current image and its two neighbours into a small bitmap pool that the gallery adapter
 * reads from. onCreate wires the views and the gallery, onStart builds the fetcher and loads the
 * page at the index the caller passed, and onStop shuts the fetcher down and empties the task
 * queue and the pool, so every restart reloads. The gallery posts to uiHandler to reload the
 * selected page or toggle the bars. The buttons save, share, set, attach to a contact or delete
 * the current image, using paths built from its name and the screen type. Save and set run on
 * worker threads and report back through resultHandler.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.Logger;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomDialog;
import com.pridelin.wallpaper.view.MyGallery;
import com.pridelin.wallpaper.view.MyImageView;
import com.pridelin.wtwallpaper.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class WallpaperSlideActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageButton moreButton;
    private ImageButton searchButton;
    private ImageButton shareButton;
    private Button deleteButton;
    private Button saveButton;
    private Button setButton;
    private LinearLayout bottomBar;
    /**
     * Static fields, so their values are shared by all instances and outlive this activity; they
     * are filled only after the top bar's first layout pass, and screenHeight excludes the status
     * bar.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int statusBarHeight = 0;
    private ProgressDialog progressDialog;
    private PopupWindow morePopup;
    /**
     * Created in onStart when null, then cancelled, shut down and set back to null in onStop;
     * loadPage does nothing while this is null.
     */
    private ImageFetcher loader;
    // 所有要显示的图片索引
    private static final int[] OFFSETS = new int[] { 0, 1, -1};
    /**
     * Three slots, one per offset: the current page, the next one and the previous one.
     */
    private final int cacheSize = OFFSETS.length;
    private View tipsView;

    // View中图片缓存
    private BitmapPool bitmapCache = new BitmapPool(cacheSize);

    // 当前界面显示的图片
    private int currentIndex = 0;
    /**
     * Starts at 1 so the gallery has a page to show before the fetcher reports a count;
     * onImageLoaded only raises it, and a delete lowers it by one.
     */
    private int imageCount = 1;
    // 任务调度
    final TaskQueue taskQueue = new TaskQueue();
    /**
     * 1 selects the X2 folders and a doubled request width; any other value selects the X1 folders
     * and the plain width.
     */
    private int screenType;
    // UI控件
    private MyGallery gallery;
    /**
     * Maps gallery position to item. Every action reads the name at currentIndex from here, and
     * the map is passed to the fetcher on each load.
     */
    private HashMap<Integer, WallpaperItem> wallpapers = new HashMap<Integer, WallpaperItem>();
    private RelativeLayout topBar;
    private ImageView backImage;

    /**
     * 图片UI缓存更新
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // loadPage also moves currentIndex to the selected position, so the action buttons
                // follow the swipe.
                loadPage(gallery.getSelectedItemPosition());
            } else if (msg.what == 1) {
                Logger.debug("fuck","hide or show");
                // The bars are set to GONE before their hide animations start, and the decor view
                // is asked to lay out again so the freed space is reused; the show path needs no
                // relayout request.
                if (topBar.getVisibility() == View.VISIBLE) {
                    topBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                    topBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.hide_title));
                    bottomBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.hide_zoom));
                    getWindow().getDecorView().requestLayout();
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    topBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.show_title));
                    bottomBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.show_zoom));
                }
            }

        }
    };

    /**
     * Created on the main thread as a field initializer, so messages from the worker threads are
     * handled on the UI thread, where dismissing the dialog and showing a toast are allowed. It
     * dismisses the progress dialog for every message, including unknown codes.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case MSG_SAVE_SUCCESS:
                    Toast.makeText(context, R.string.save_wallpaper_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SAVE_FAILED:
                    Toast.makeText(context, R.string.save_wallpaper_faile, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SET_SUCCESS:
                    Toast.makeText(context, R.string.set_wallpaper_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SET_FAILED:
                    Toast.makeText(context, R.string.set_wallpaper_faile, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Result codes posted by the saveWallpaper and setWallpaper threads; they only need to be
     * distinct.
     */
    private final int MSG_SAVE_SUCCESS = 1;
    private final int MSG_SAVE_FAILED = 2;
    private final int MSG_SET_SUCCESS = 3;
    private final int MSG_SET_FAILED = 4;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_slide_activity);

        context = this;
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Must run first: setupGallery and bindClickListeners dereference the fields it fills.
        initViews();
        setupGallery();
        bindClickListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session; onPause ends it, so the two calls stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    private void initViews() {
        gallery = (MyGallery) findViewById(R.id.gallery);
        backImage = (ImageView) findViewById(R.id.imageView_back);
        shareButton = (ImageButton) findViewById(R.id.imageButton_share);
        searchButton = (ImageButton) findViewById(R.id.imageButton_search);
        moreButton = (ImageButton) findViewById(R.id.imageButton_more);

        saveButton = (Button) findViewById(R.id.button_save);
        deleteButton = (Button) findViewById(R.id.button_delete);
        setButton = (Button) findViewById(R.id.button_set);

        topBar = (RelativeLayout) findViewById(R.id.relativeLayout_top_bar);
        bottomBar = (LinearLayout) findViewById(R.id.linearLayout_bottom_bar);
        tipsView = findViewById(R.id.tips);
    }

    private void setupGallery() {
        // Posted so that it runs after the first layout, when the window's visible frame is known.
        // Example: a 1280-pixel display with frame.top 50 gives screenHeight 1230 and
        // statusBarHeight 50.
        topBar.post(new Runnable() {

            @Override
            public void run() {
                // get status bar height
                Rect frame = new Rect();
                getWindow().findViewById(Window.ID_ANDROID_CONTENT).getWindowVisibleDisplayFrame(frame);
                screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                screenHeight = getWindowManager().getDefaultDisplay().getHeight() - frame.top;
                statusBarHeight = frame.top;
            }
        });
        // Defaults to 1, the X2 layout, when the caller sends no screen type.
        screenType = getIntent().getIntExtra("screen_type", 1);

        gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);
        gallery.setAdapter(new GalleryAdapter(this));
        // Only stored here; onStart applies it through setSelection and loadPage.
        currentIndex = getIntent().getIntExtra("index", 0);
        Logger.debug("fuck","index = " + currentIndex);
        gallery.setUpdateHandler(uiHandler);

        // Not cancelable, so it stays up until resultHandler dismisses it after a save or set
        // finishes.
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        String from = getIntent().getStringExtra("from");
        // Opened from the wallpaper manager, the images are already saved, so save and search are
        // hidden and delete is shown; opened from search, only the search button is hidden.
        if (from != null && from.equals("wallpaper_manager")) {
            saveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
        } else if (from != null && from.equals("search")) {
            searchButton.setVisibility(View.GONE);
        }
        // The tips overlay appears only on the first launch; the flag is written with a
        // synchronous commit, so a crash right after still leaves it set.
        SharedPreferences sp = getSharedPreferences("screen_type", Context.MODE_PRIVATE);
        if (sp.getBoolean("firstTime1", true)) {
            tipsView.setVisibility(View.VISIBLE);
            sp.edit().putBoolean("firstTime1", false).commit();
        }
    }

    private void bindClickListeners() {
        backImage.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        tipsView.setOnClickListener(this);
    }

    /**
     * Runs only for configuration changes the activity handles itself, and it refreshes width and
     * height but leaves statusBarHeight as measured in setupGallery.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // get status bar height
        Rect frame = new Rect();
        getWindow().findViewById(Window.ID_ANDROID_CONTENT).getWindowVisibleDisplayFrame(frame);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight() - frame.top;
    }

    @Override
    public void onClick(View v) {
        // Shared by the cases below; each file case fills them for the screen type before use.
        String src = "";
        String dist = "";
        switch (v.getId()) {
            case R.id.imageView_back:
                finishWithResult();
                break;

            case R.id.imageButton_search:
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
                break;

            case R.id.tips:
                tipsView.setVisibility(View.GONE);
                break;
            // This listener is set on the first child of the more popup when the popup is built;
            // this case handles that contact entry.
            case R.id.linearLayout_set_contact:
                morePopup.dismiss();
                if (!StorageUtils.isStorageReady()) {
                    Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                    break;
                }
                // An empty pool slot means the image isn't on screen yet, so its cached file may
                // not exist either.
                if (bitmapCache.getBitmap(currentIndex) == null) {
                    Toast.makeText(context, R.string.wallpaper_not_loaded, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The cached file has no extension while the saved copy gets ".jpg". Example: name
                // "abc" with screen type 1 gives src wallpaperCacheX2Dir/abc and dist
                // wallpaperX2Dir/abc.jpg.
                if (screenType == 1) {
                    src = StorageUtils.wallpaperCacheX2Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX2Dir + File.separatorChar + wallpapers.get(currentIndex).name
                            + ".jpg";

                } else {
                    src = StorageUtils.wallpaperCacheX1Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX1Dir + File.separatorChar + wallpapers.get(currentIndex).name + ".jpg";
                }
                // Both paths are resolved canonically, so a name with ".." segments that leads out
                // of the expected folders is refused here before any file is touched.
                if (!isInFolders(src, dist)) {
                    Toast.makeText(context, R.string.set_contact_faile, Toast.LENGTH_SHORT).show();
                    break;
                }
                // An existing saved copy is reused; only a missing one is copied from the cache,
                // which also queues a media scan.
                if (!new File(dist).exists()) {
                    if (!copyFile(src, dist)) {
                        Toast.makeText(context, R.string.set_contact_faile, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // Aimed first at the contacts package, with the saved file passed as a file URI
                // along with its image MIME type.
                Intent contactIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                contactIntent.setPackage("com.android.contacts");
                contactIntent.setDataAndType(Uri.parse("file://" + dist), "image/*");
                contactIntent.putExtra("mimeType", "image/*");
                // Checks whether anything in that package handles the intent before the package is
                // dropped below; startActivity can still throw when nothing at all matches.
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(contactIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // fall back to any app that can take the image when the contacts app can't
                if (activities.isEmpty()) {
                    contactIntent.setPackage(null);
                }

                try {
                    startActivity(contactIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.button_delete:
                // Deletion works only on the saved copy, but the pool check still requires the
                // image to be loaded before the confirmation dialog is shown.
                if (!StorageUtils.isStorageReady()) {
                    Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (bitmapCache.getBitmap(currentIndex) == null) {
                    break;
                }

                CustomDialog.Builder deleteDialogBuilder = new CustomDialog.Builder(context);
                deleteDialogBuilder.setMessage(R.string.ok_to_delete)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the saved-wallpaper folder is targeted; the cached file stays on
                        // disk.
                        String filePath = "";
                        if (screenType == 1) {
                            filePath = StorageUtils.wallpaperX2Dir + File.separatorChar
                                    + wallpapers.get(currentIndex).name + ".jpg";
                        } else {
                            filePath = StorageUtils.wallpaperX1Dir + File.separatorChar
                                    + wallpapers.get(currentIndex).name + ".jpg";
                        }
                        // The same canonical prefix check that guards the other actions, applied
                        // to the saved folder alone.
                        if (!isInFolder(screenType == 1 ? StorageUtils.wallpaperX2Dir : StorageUtils.wallpaperX1Dir,
                                filePath)) {
                            Toast.makeText(context, R.string.delete_wallpaper_faile, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File file = new File(filePath);
                        // A missing file and a failed delete both fall through to the failure
                        // toast below.
                        if (file.exists() && file.delete()) {
                            Toast.makeText(context, R.string.delete_wallpaper_success, Toast.LENGTH_SHORT).show();
                            // Deleting the last remaining item closes the viewer and returns
                            // currentIndex to the caller.
                            if (wallpapers.size() == 1) {
                                finishWithResult();
                                return;
                            }

                            // Items after the deleted one shift down one key. Example: {0:a, 1:b,
                            // 2:c} with imageCount 3, delete at 1: imageCount becomes 2, the loop
                            // puts c at 1, and key 2 is removed, leaving {0:a, 1:c}.
                            imageCount--;
                            for (int i = currentIndex; i < imageCount; i++) {
                                wallpapers.put(i, wallpapers.get(i + 1));
                            }
                            wallpapers.remove(imageCount);
                            // The pool is emptied because the positions have shifted, and old
                            // bitmaps would otherwise show under the wrong keys.
                            bitmapCache.clear();
                            // Steps back one page; at position 0 it stays at 0, which now holds
                            // the item that slid down.
                            currentIndex = Math.max(0, currentIndex - 1);
                            ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
                            gallery.setSelection(currentIndex);
                            loadPage(currentIndex);
                            return;
                        }
                        Toast.makeText(context, R.string.delete_wallpaper_faile, Toast.LENGTH_SHORT).show();

                    }
                }).create().show();

                break;

            case R.id.imageButton_more:
                // The popup is built once and reused. Being focusable and touchable outside with a
                // background lets a tap elsewhere close it.
                if (morePopup == null) {
                    Logger.debug("heool","popupWindwo null");
                    LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.more_menu_window, null);
                    layout.getChildAt(0).setOnClickListener(this);
                    morePopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    morePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_dropdown_panel_holo_dark));
                    morePopup.setFocusable(true);
                    morePopup.setOutsideTouchable(true);
                    morePopup.setTouchable(true);
                }
                // Drops down under the top bar, shifted right by the bar width minus
                // menu_margin_left and up by menu_margin_top. Example: a 720-pixel bar and a
                // 200-pixel margin give an x offset of 520.
                morePopup.showAsDropDown(topBar, topBar.getWidth()
                        - getResources().getDimensionPixelSize(R.dimen.menu_margin_left),
                        -getResources().getDimensionPixelSize(R.dimen.menu_margin_top));
                break;
            case R.id.imageButton_share:

                if (!StorageUtils.isStorageReady()) {
                    Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (bitmapCache.getBitmap(currentIndex) == null) {

                    Toast.makeText(context, R.string.wallpaper_not_loaded, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (screenType == 1) {
                    src = StorageUtils.wallpaperCacheX2Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX2Dir + File.separatorChar + wallpapers.get(currentIndex).name
                            + ".jpg";

                } else {
                    src = StorageUtils.wallpaperCacheX1Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX1Dir + File.separatorChar + wallpapers.get(currentIndex).name + ".jpg";
                }
                if (!isInFolders(src, dist)) {
                    Toast.makeText(context, R.string.share_faile, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!new File(dist).exists()) {
                    if (!copyFile(src, dist)) {
                        Toast.makeText(context, R.string.share_faile, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // Shares the saved copy, never the cached file, so the shared file carries the
                // ".jpg" name.
                shareWallpaper(dist, wallpapers.get(currentIndex).name);
                break;
            case R.id.button_save:

                if (!StorageUtils.isStorageReady()) {
                    Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (bitmapCache.getBitmap(currentIndex) == null) {
                    Toast.makeText(context, R.string.wallpaper_not_loaded, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (screenType == 1) {
                    src = StorageUtils.wallpaperCacheX2Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX2Dir + File.separatorChar + wallpapers.get(currentIndex).name
                            + ".jpg";

                } else {
                    src = StorageUtils.wallpaperCacheX1Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX1Dir + File.separatorChar + wallpapers.get(currentIndex).name + ".jpg";
                }

                if (!isInFolders(src, dist)) {
                    Toast.makeText(context, R.string.save_wallpaper_faile, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Saving is refused when a saved copy already exists, so a repeated tap never
                // overwrites it.
                if (new File(dist).exists()) {
                    Toast.makeText(context, R.string.wallpaper_exist, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Shown before the thread starts; resultHandler closes it when the copy finishes.
                progressDialog.setMessage(getString(R.string.saving_wallpaper));
                progressDialog.show();
                saveWallpaper(src, dist);

                break;
            case R.id.button_set:
                if (!StorageUtils.isStorageReady()) {
                    Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (bitmapCache.getBitmap(currentIndex) == null) {
                    Toast.makeText(context, R.string.wallpaper_not_loaded, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Unlike the other actions, this case runs no folder check, and the progress
                // dialog is shown before the paths are built.
                progressDialog.setMessage(getString(R.string.setting_wallpaper));
                progressDialog.show();
                if (screenType == 1) {
                    src = StorageUtils.wallpaperCacheX2Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX2Dir + File.separatorChar + wallpapers.get(currentIndex).name
                            + ".jpg";
                } else {
                    src = StorageUtils.wallpaperCacheX1Dir + File.separatorChar + wallpapers.get(currentIndex).name;
                    dist = StorageUtils.wallpaperX1Dir + File.separatorChar + wallpapers.get(currentIndex).name + ".jpg";
                }
                setWallpaper(src, dist);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop sets loader to null, so each return to the foreground builds a fresh fetcher.
        if (loader == null) {
            initLoader();
        }
        // currentIndex may have changed through swipes or deletes since onCreate, and the gallery
        // is moved there before loading.
        gallery.setSelection(currentIndex);
        loadPage(currentIndex);
    }

    public void onStop() {
        super.onStop();
        // Cancels pending work before shutting the fetcher down; the queue and pool are then
        // cleared, and the adapter is notified so that visible views rebind to null bitmaps.
        if (loader != null) {
            loader.cancel();
            loader.shutdown();
            loader = null;
        }
        taskQueue.clear();
        bitmapCache.clear();
        ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets currentIndex first: onImageLoaded compares each result against it to drop loads for
     * pages the user has left.
     */
    private void loadPage(int index) {
        currentIndex = index;
        ImageFetchListener onDataLoadListener = new ImageFetchListener() {

            @Override
            public String[] getFolderPaths() {
                // Three folders for the active screen type, in order: thumbnail cache, full-size
                // cache, then saved wallpapers.
                String[] folders = new String[3];
                folders[0] = screenType == 1 ? StorageUtils.thumbCacheX2Dir
                        : StorageUtils.thumbCacheX1Dir;
                folders[1] = screenType == 1 ? StorageUtils.wallpaperCacheX2Dir
                        : StorageUtils.wallpaperCacheX1Dir;
                folders[2] = screenType == 1 ? StorageUtils.wallpaperX2Dir
                        : StorageUtils.wallpaperX1Dir;
                return folders;
            }

            @Override
            public boolean isMediaStore() {
                return false;
            }

            @Override
            public int[] getDisplayIndices() {
                // Asks for the current page, the next one and the previous one, matching the pool
                // size.
                return OFFSETS;
            }

            @Override
            public boolean shouldLoad(int index, int offset) {
                // Positions that already have a pooled bitmap are skipped, so swiping back and
                // forth doesn't refetch them.
                return !bitmapCache.contains(index + offset);
            }

            @Override
            public void onImageLoaded(int pos, int offset, int imageCount, RotatedBitmap bitmap) {
                Logger.error("hello","pos = " + pos + "   currentPos = " + currentIndex + " offset = " + offset);
                // Takes the larger count only, so a late result from a smaller listing never
                // shrinks the gallery.
                if (WallpaperSlideActivity.this.imageCount < imageCount) {
                    WallpaperSlideActivity.this.imageCount = imageCount;
                }
                // Results for a page that is no longer current are recycled and dropped. Example:
                // a swipe from 4 to 5 while 4's neighbours load means pos 4 no longer equals
                // currentIndex 5.
                if (pos != currentIndex) {
                    Logger.error("hello","recycle " + pos);
                    bitmap.recycle();
                    return;
                }
                // isMediaStore returns false here, so basePos equals pos; the other branch would
                // round pos - 1 down to a multiple of 6 (pos 8 gives 6).
                int basePos = pos;
                if (isMediaStore()) {
                    basePos--;
                    basePos = basePos / 6 * 6;
                }
                bitmapCache.putBitmap(basePos + offset, bitmap.getBitmap());
                // The adapter is refreshed when a neighbour arrives or the loaded position is the
                // fetcher's last one. Example: pos 3, offset 0, count 10 gives 3 ≠ 9, so no
                // refresh.
                if (offset == 1 || offset == -1 || pos + offset == imageCount - 1) {
                    Logger.error("hello","update adapter " + pos);
                    ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
                } else {
                    Logger.error("hello","not  update adapter " + pos);
                }
            }

            @Override
            public void onDataLoaded() {
            }
        };
        // Before onStart or after onStop the loader is null and the request is ignored.
        if (loader != null) {
            loader.load(index, onDataLoadListener, wallpapers, taskQueue);
        }
    }

    /**
     * Returns the current index so that the caller can position its own list on the last viewed
     * wallpaper.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("index", currentIndex);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Reports imageCount pages and binds each one to the pooled bitmap at its position; a missing
     * bitmap clears the image, leaving the view's background animation visible.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Context context;

        public GalleryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return imageCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Logger.debug("hello", "getview = " + position + "  getCount = " + getCount());
            Bitmap bitmap = bitmapCache.getBitmap(position);
            if (bitmap == null) {
                Logger.error("hello", "null ");
            } else {
                Logger.error("hello", "ok");
            }
            MyImageView view = null;
            if (convertView == null) {
                view = new MyImageView(context);
                view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
            } else {
                view = (MyImageView) convertView;
            }
            // The cast expects MyImageView's background to be an AnimationDrawable.
            final AnimationDrawable animation = (AnimationDrawable) view.getBackground();
            // The animation starts 200 ms later through the gallery's message queue rather than
            // right away.
            gallery.postDelayed(new Runnable() {

                @Override
                public void run() {
                    animation.start();
                }
            }, 200);
            view.setImageBitmap(bitmap);
            return view;
        }
    }

    /**
     * share the wallpaper
     * 
     * @param wallpaper
     *            is the wallpaper path to be shared
     */
    private void shareWallpaper(String wallpaper, String name) {
        // Sends the saved file as a stream, together with a subject and a web page address built
        // from the item name, through a chooser; a missing handler only shows a toast.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.weibo_subject));
        intent.putExtra(Intent.EXTRA_TEXT, "http://game.gamesite.example/tupian/" + name + ".htm");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + wallpaper));
        try {
            startActivity(Intent.createChooser(intent, getText(R.string.share_wallpaper)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the copy off the UI thread and reports the outcome through resultHandler, which also
     * closes the progress dialog.
     */
    private void saveWallpaper(final String src, final String dist) {
        new Thread() {
            public void run() {
                if (copyFile(src, dist)) {
                    resultHandler.sendEmptyMessage(MSG_SAVE_SUCCESS);
                } else {
                    resultHandler.sendEmptyMessage(MSG_SAVE_FAILED);
                }
            }
        }.start();

    }

    /**
     * Copies through a 5 KB buffer and returns false on any exception. On success it asks the
     * media scanner to index the new file. Streams are closed in the finally block whether or not
     * the copy succeeded.
     */
    private boolean copyFile(String src, String dist) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(new File(src)));
            File distFile = new File(dist);
            out = new BufferedOutputStream(new FileOutputStream(distFile));

            int len = -1;
            byte[] b = new byte[5 * 1024];
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
            out.flush();
            // let the media scanner pick up the new file
            Uri uri = Uri.parse("file://" + distFile.getAbsolutePath());
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the cache and saved folder pair for the screen type; both paths must pass the check.
     */
    private boolean isInFolders(String src, String dist) {
        if (screenType == 1) {
            return isInFolder(StorageUtils.wallpaperCacheX2Dir, src) && isInFolder(StorageUtils.wallpaperX2Dir, dist);
        }
        return isInFolder(StorageUtils.wallpaperCacheX1Dir, src) && isInFolder(StorageUtils.wallpaperX1Dir, dist);
    }

    /**
     * Resolves both paths canonically and appends a separator to the base, so only whole folder
     * names match. Example: base /a/wall/ doesn't prefix /a/wallpaper2/x. An IOException during
     * resolution counts as outside.
     */
    private static boolean isInFolder(String dir, String path) {
        try {
            String base = new File(dir + File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs off the UI thread because the wallpaper manager decodes and applies the whole image. An
     * open or set failure, including a missing file, posts the failure code.
     */
    private void setWallpaper(final String src, final String dist) {
        new Thread() {
            public void run() {
                // A saved copy is set when there is one, else the cached file that is shown.
                try {
                    FileInputStream in = new FileInputStream(new File(dist).exists() ? dist : src);
                    try {
                        // This call replaces the system wallpaper with the stream's image; the
                        // stream is closed in the finally block even when the call throws.
                        WallpaperManager.getInstance(context).setStream(in);
                    } finally {
                        in.close();
                    }
                    resultHandler.sendEmptyMessage(MSG_SET_SUCCESS);
                } catch (IOException e) {
                    resultHandler.sendEmptyMessage(MSG_SET_FAILED);
                }
            }
        }.start();

    }

    /**
     * Builds the fetcher for one of three modes, depending on where the viewer was opened from: a
     * local list for the manager, a keyword query for search, or a category listing otherwise.
     */
    private void initLoader() {
        String from = getIntent().getStringExtra("from");
        if (from != null && from.equals("wallpaper_manager")) {
            // Manager mode has no remote list. Items come from the "names" extra and are keyed
            // 0..n-1 in array order, once: a restart keeps the map that deletes have shifted.
            loader = new ImageFetcher(null);
            String[] names = wallpapers.isEmpty() ? getIntent().getStringArrayExtra("names") : new String[0];
            int i = 0;
            for (String name : names) {
                WallpaperItem item = new WallpaperItem();
                item.name = name;
                wallpapers.put(i++, item);
            }
        } else if (from != null && from.equals("search")) {
            // These locals come from WallpaperConfig and shadow the static fields measured in
            // setupGallery.
            int screenWidth = WallpaperConfig.getScreenWidth(context);
            int screenHeight = WallpaperConfig.getScreenHeight(context);
            String wallpaperUrl = null;
            if (getIntent().getIntExtra("screen_type", 1) == 1) {
                // Screen type 1 doubles the width. Example: 480x800 gives width=960&height=800;
                // other types give width=480&height=800.
                wallpaperUrl = "http://json.wallpapers.example/android.asp" + "?width=" + screenWidth * 2
                        + "&height=" + screenHeight;
            } else {
                wallpaperUrl = "http://json.wallpapers.example/android.asp" + "?width=" + screenWidth * 1
                        + "&height=" + screenHeight;
            }

            // Appends the keyword from the intent as is, fixed sort and style values, and a
            // literal "*" page value, which goes to the fetcher unchanged.
            wallpaperUrl = wallpaperUrl + "&keyword=" + getIntent().getStringExtra("word")
                    + "&sort=" + "0" + "&style=" + "1"
                    + "&page=*";
            loader = new ImageFetcher(wallpaperUrl);
        } else {
            String wallpaperUrl = "http://json.wallpapers.example/" + getIntent().getStringExtra("thumb_order")
                    + "/pic/wallpaper/";

            int screenWidth = WallpaperConfig.getScreenWidth(context);
            int screenHeight = WallpaperConfig.getScreenHeight(context);
            if (getIntent().getIntExtra("screen_type", 1) == 1) {
                wallpaperUrl = wallpaperUrl + screenWidth * 2 + "x" + screenHeight
                        + "/";
            } else {
                wallpaperUrl = wallpaperUrl + screenWidth * 1 + "x" + screenHeight
                        + "/";
            }
            wallpaperUrl = wallpaperUrl + getIntent().getIntExtra("thumb_type", 0)
                    + "/*.xml";
            loader = new ImageFetcher(wallpaperUrl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key straight to the default handling; the back key reaches onBackPressed
        // that way.
        return super.onKeyDown(keyCode, event);
    }
}
