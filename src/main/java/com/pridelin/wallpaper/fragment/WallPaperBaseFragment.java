/*
 * Shows a grid of locally stored wallpapers in either "single" mode (three columns) or "rolling"
 * mode (two columns), chosen by the is_single argument. Items are loaded by a MediaStoreLoader on
 * a worker thread, and a Handler applies a result only when its request id matches the latest one.
 * Long-pressing a cell starts a selection mode run by ActionCallback: clickListener then toggles
 * items, and the action bar can delete selected MediaStore rows, share them, or select all. In
 * this class each WallpaperItem's downloaded flag serves as its selected mark, kept alongside
 * selectedData and the selectCount counter. The options menu imports an image from the camera or
 * gallery, sends it to a crop activity sized to the screen, then rescans and reloads.
 */
package com.pridelin.wallpaper.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pridelin.wallpaper.AboutActivity;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.MediaStoreLoader;
import com.pridelin.wallpaper.SettingActivity;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.http.LoadCallback;
import com.pridelin.wallpaper.util.CustomMenu;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomDialog;
import com.pridelin.wallpaper.view.ImageOptionDialog;
import com.pridelin.wallpaper.view.ThumbImagView;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements MainActivity.BackHandler so handleBack can reset selection mode. onCreate casts
 * getActivity() to MainActivity, so the fragment only works inside that activity; any other host
 * throws ClassCastException.
 */
public class WallPaperBaseFragment extends Fragment implements MainActivity.BackHandler {
    GridView mGridView;
    TextView empty;
    /**
     * Backs GridAdapter, whose getCount and getView read it directly. Load results, deletes and
     * removals all change this list in place rather than replacing it.
     */
    private ArrayList<WallpaperItem> mDatas;
    GridAdapter mAdapter;
    private MainActivity activity;


    private int mItemWidth;
    private int mItemHeight;
    private int mRollingSpacingX;
    private int mRollingSpacingY;
    private int mSingleSpacingX;
    private int mSingleSpacingY;
    ProgressDialog progressDialog;

    // 1 = normal browsing, 2 = multi-selection
    private int mode = 1;
    /**
     * Items chosen in selection mode. Select-all clears it before selectAll appends every item, so
     * no entry appears twice.
     */
    private ArrayList<WallpaperItem> selectedData;
    /**
     * Counter shown in the action-mode title. It is kept by hand next to selectedData: plus or
     * minus one per tap, set to the list size by select-all. It also decides which share branch
     * runs.
     */
    private int selectCount;

    private boolean isSingle = false;
    /**
     * Either "single" or "rolling"; passed to MainActivity.openWallpapers when a cell is tapped
     * outside selection mode.
     */
    private String mLoadType;
    /**
     * Read from the arguments. Only page 0 starts loading in onCreateView; other pages wait for
     * loadIfEmpty or reload.
     */
    private int page = 0;


    /**
     * Without arguments the fragment defaults to rolling mode and page 0. Cell size and load type
     * follow isSingle, and setupGrid later recomputes the same sizes from WallpaperConfig.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            isSingle = bundle.getBoolean("is_single");
            this.page = bundle.getInt("page");
        }

        if (isSingle) {
            mItemWidth = WallpaperConfig.getSingleItemWidth(getActivity());
            mItemHeight = WallpaperConfig.getSingleItemHeight(getActivity());
            mLoadType = "single";
        } else {
            mItemWidth = WallpaperConfig.getRollingItemWidth(getActivity());
            mItemHeight = WallpaperConfig.getRollingItemHeight(getActivity());
            mLoadType = "rolling";
        }
        mDatas = new ArrayList<WallpaperItem>();
        selectedData = new ArrayList<WallpaperItem>();
        mRollingSpacingX = activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
        mRollingSpacingY = activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
        mSingleSpacingX = activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
        mSingleSpacingY = activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
    }

    /**
     * Created in onCreateView and shared by the click listeners and deleteSelected, which update
     * its title text.
     */
    ActionCallback actionModeCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actionModeCallback = new ActionCallback(activity);

        // Inflated with no parent; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.base_thumb_layout, null);

        mGridView = (GridView) v.findViewById(R.id.grid_thumb);
        mProLayout = v.findViewById(R.id.pro_layer);
        empty = (TextView) v.findViewById(R.id.txt_empty);

        setupGrid();
        setHasOptionsMenu(true);

        if (page == 0) {
            loadIfEmpty();
        }

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mAdapter != null) {
        }
        // Emptying the list makes getItemCount return 0, so loadIfEmpty loads again when the view
        // is recreated.
        mDatas.clear();
        selectedData.clear();
        mGridView.removeAllViewsInLayout();
    }

    private void setLoading(boolean onLoading) {
    }

    /**
     * Column count, spacing and matching side padding depend on the mode: rolling uses 2 columns
     * with rolling_spacing, single uses 3 with single_spacing. The progress dialog is built once
     * and reused for deletes, while each call installs a new GridAdapter. Missing storage only
     * shows a toast here; startLoad handles the empty state.
     */
    public void setupGrid() {

        if (!isSingle) {
            mGridView.setNumColumns(2);
            int leftRightMargin = getActivity().getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
            mGridView.setHorizontalSpacing(leftRightMargin);
            mGridView.setPadding(leftRightMargin, 0, leftRightMargin, 0);
            mItemWidth = WallpaperConfig.getRollingItemWidth(getActivity());
            mItemHeight = WallpaperConfig.getRollingItemHeight(getActivity());
        } else {
            mGridView.setNumColumns(3);
            int leftRightMargin = getActivity().getResources().getDimensionPixelOffset(R.dimen.single_spacing);
            mGridView.setHorizontalSpacing(leftRightMargin);
            mGridView.setPadding(leftRightMargin, 0, leftRightMargin, 0);
            mItemWidth = WallpaperConfig.getSingleItemWidth(getActivity());
            mItemHeight = WallpaperConfig.getSingleItemHeight(getActivity());
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.deleting_wallpaper));
        }

        contentResolver = activity.getContentResolver();
        mAdapter = new GridAdapter();

        mGridView.setAdapter(mAdapter);

        boolean mediaPresent = StorageUtils.isStorageReady();
        if (!mediaPresent) {
            Toast.makeText(activity, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a load only when the list is empty and no load is flagged in loading, so repeated
     * calls do not start parallel loaders.
     */
    public void loadIfEmpty() {
        if (getItemCount() == 0 && (!isLoading())) {
            startLoad();
        }
    }

    /**
     * Unlike loadIfEmpty, this always starts a new load; any load still running is superseded
     * through requestId.
     */
    public void reload() {
        startLoad();
    }

    private void startLoad() {

        // With no storage, no thread starts and the progress layer is swapped for a not-found
        // message. Posting keeps those view changes on the handler's thread.
        if (!StorageUtils.isStorageReady()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mProLayout.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                    empty.setText(R.string.sdcard_not_found);
                }
            });


            return;
        }

        // Each load gets a fresh id. Example: two reloads in quick succession use ids 1 and 2;
        // when id 1 reports back, onLoaded sends LOAD_MISMATCH_REQUEST, and only id 2's items are
        // shown.
        requestId.addAndGet(1);
        // The second argument is 2 in single mode and 1 in rolling mode.
        MediaStoreLoader loader = new MediaStoreLoader(activity, isSingle ? 2 : 1, requestId.get(), loadListener);
        loading.set(true);
        setLoading(true);
        Thread thread = new Thread(loader);
        thread.start();
    }

    /**
     * Incremented per startLoad and compared in onLoaded. loading stays true from startLoad until
     * a matching finish or a failure message.
     */
    private AtomicInteger requestId = new AtomicInteger(0);
    private AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Built with the no-argument constructor, so it delivers to the looper of the thread that
     * constructs the fragment. List and view updates from loads and deletes go through it or
     * through runOnUiThread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_FINISH:
                    loading.set(false);
                    setLoading(false);
                    // Refreshes the grid, then uses the new list size to choose between the
                    // no-download message and hiding the empty view.
                    mAdapter.notifyDataSetChanged();
                    if (mDatas.size() == 0) {
                        empty.setVisibility(View.VISIBLE);
                        empty.setText(R.string.no_download_image);
                    } else {
                        empty.setVisibility(View.GONE);
                    }
                    break;
                case LOAD_FAILED:
                    loading.set(false);
                    setLoading(false);
                    break;
                // A stale result leaves loading true, because a newer request is still outstanding
                // and will clear it.
                case LOAD_MISMATCH_REQUEST:
                    setLoading(false);
                    break;
            }
        }
    };


    /**
     * Only onLoaded acts; the other callbacks are accepted and ignored.
     */
    LoadCallback loadListener = new LoadCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int id, int count, ArrayList<WallpaperItem> data, ArrayList<WallpaperItem> allData, int page, int total) {
        }

        @Override
        public void onLoaded(int id, ArrayList<WallpaperItem> data) {
            // Results whose id no longer matches requestId are dropped, so a slow older load
            // cannot overwrite a newer one.
            if (id == requestId.get()) {
                // The list backs the adapter, so it changes only on the UI thread, before LOAD_FINISH.
                handler.post(new Runnable() { public void run() {
                mDatas.clear();
                mDatas.addAll(data);
                }});
                // Queued on the same handler after the runnable. The handler runs its queue in
                // order, which is what lets LOAD_FINISH see the replaced list.
                handler.sendEmptyMessage(LOAD_FINISH);

            } else {
                handler.sendEmptyMessage(LOAD_MISMATCH_REQUEST);
            }

        }

        @Override
        public void onRefreshed(int id, int count, ArrayList<WallpaperItem> data, ArrayList<WallpaperItem> allData, int page, int total) {
        }
    };

    /**
     * Message codes for handler: finish applies results, failure only clears loading, and mismatch
     * marks a stale result.
     */
    private final static int LOAD_FINISH = 1;
    private final static int LOAD_FAILED = 2;
    private final static int LOAD_MISMATCH_REQUEST = 3;
    /**
     * Set by startCrop and read when the crop result (request 3) arrives, to scan the written
     * file.
     */
    private Uri outputUri;

    /**
     * Returns null only for an empty list; any other out-of-range index still throws from
     * ArrayList.get.
     */
    public WallpaperItem getWallpaper(int index) {
        return mDatas.size() > 0 ? mDatas.get(index) : null;
    }

    public int getItemCount() {

        // The null check covers calls made before onCreate has created the list.
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Overridden to return the hosting activity.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    public boolean isLoading() {
        return loading.get();
    }

    public int getPage() {
        return page;
    }

    /**
     * Runs the contextual action bar for selection mode. It sets mode to 2, installs a custom
     * title view whose button opens a select-all popup, and handles the delete, share and
     * select-all items. setInfoText is where the selection count text is written.
     */
    class ActionCallback implements ActionMode.Callback {

        /**
         * Holds the activity passed at construction; WallPaperBaseFragment.this.activity is used
         * where MainActivity methods are needed.
         */
        private Activity activity;

        public ActionCallback(Activity activity) {
            this.activity = activity;
        }

        private PopupWindow popupWin;
        private View popupView;
        private View actionView;
        private Button showPopupMenu;

        /**
         * Requires onCreateActionMode to have run, since showPopupMenu is assigned there.
         */
        public void setInfoText(String text) {
            showPopupMenu.setText(text);
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.local_gallary_del: {
                    // Without storage nothing is deleted and only a toast is shown.
                    if (!StorageUtils.isStorageReady()) {
                        Toast.makeText(activity, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                        break;
                    } else {

                        // The confirmation dialog appears only when selectCount is positive;
                        // otherwise the user is asked to select first.
                        if (selectCount > 0) {
                            CustomDialog dlg = new CustomDialog.Builder(activity).setTitle(R.string.delete_title).setMessage(R.string.ok_to_delete).
                                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Deletion runs off the UI thread behind the
                                            // non-cancelable progress dialog built in setupGrid.
                                            progressDialog.show();
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    deleteSelected();

                                                    selectedData.clear();
                                                    WallPaperBaseFragment.this.activity.finishSelectionMode();
                                                    progressDialog.dismiss();
                                                }
                                            }.start();

                                            // Reset on the UI thread right after the worker
                                            // starts; the worker clears selectedData after
                                            // deleting.
                                            selectCount = 0;
                                        }
                                    }).create();
                            dlg.show();

                            // Window attributes are changed after show() so the dialog spans the
                            // full width.
                            Window dialogWindow = dlg.getWindow();
                            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            dialogWindow.setAttributes(lp);
                        } else {
                            Toast.makeText(activity, R.string.please_to_select_wallpaper, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                }
                case R.id.local_gallary_share:
                    shareSelected();
                    break;


                case R.id.action_select_all:

                    // Works as a toggle: when every item is already selected, selection mode ends
                    // instead.
                    if (selectedData.size() == mDatas.size()) {
                        WallPaperBaseFragment.this.activity.finishSelectionMode();
                    } else {
                        // Cleared first because selectAll appends every item to selectedData.
                        // Without this, earlier picks would appear twice. Example: with 2 of 5
                        // items selected, the list holds 5 entries after this step, not 7.
                        selectedData.clear();
                        selectAll();
                        selectCount = selectedData.size();
                        setInfoText(getString(R.string.select_info, selectCount));
                    }


                    break;
            }

            return true;
        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Mode 2 makes clickListener toggle items instead of opening them.
            WallPaperBaseFragment.this.mode = 2;

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.activity_main, menu);
            // Sets the delete and share icons from raw resources at 24 by 24.
            MenuIconHelper.setMenuIcon(WallPaperBaseFragment.this.activity, menu.findItem(R.id.local_gallary_del), R.raw.ic_delete_24px, 24, 24);
            MenuIconHelper.setMenuIcon(WallPaperBaseFragment.this.activity, menu.findItem(R.id.local_gallary_share), R.raw.ic_share_24px, 24, 24);
            actionView = LayoutInflater.from(activity).inflate(R.layout.action_mode, null);
            showPopupMenu = (Button) actionView.findViewById(R.id.selection_menu);
            mode.setCustomView(actionView);

            WallPaperBaseFragment.this.activity.getResources().getDisplayMetrics();
            WallPaperBaseFragment.this.activity.getSupportActionBar().getHeight();
            // Makes the custom title view fill the action bar height.
            ViewGroup.LayoutParams layoutParams = actionView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            actionView.setLayoutParams(layoutParams);


            // Popup with a single select-all/cancel entry. It is focusable and outside-touchable
            // and has a background drawable, so touching outside dismisses it.
            popupWin = new PopupWindow(activity);
            popupView = LayoutInflater.from(activity).inflate(R.layout.selected, null);
            popupView.findViewById(R.id.selection_popup_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle as the select-all menu item.
                    if (selectedData.size() == mDatas.size()) {
                        WallPaperBaseFragment.this.activity.finishSelectionMode();
                    } else {
                        selectedData.clear();
                        selectAll();
                        selectCount = selectedData.size();
                        setInfoText(getString(R.string.select_info, selectCount));
                    }
                    popupWin.dismiss();

                }
            });

            popupWin.setContentView(popupView);

            popupWin.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWin.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWin.setFocusable(true);
            popupWin.setBackgroundDrawable(new BitmapDrawable());
            popupWin.setOutsideTouchable(true);

            showPopupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The popup label reflects the current state: cancel when every item is
                    // selected, select all otherwise.
                    if (selectedData.size() == mDatas.size()) {
                        ((TextView) popupView.findViewById(R.id.selection_popup_menu)).setText(R.string.tuku_actionmode_select_cancel);
                    } else {
                        ((TextView) popupView.findViewById(R.id.selection_popup_menu)).setText(R.string.tuku_actionmode_select_all);
                    }


                    // Anchored under the custom action view and shifted by the popupmenu offset
                    // dimensions.
                    popupWin.showAsDropDown(actionView, activity.getResources().getDimensionPixelOffset(R.dimen.popupmenu_xoff), activity.getResources().getDimensionPixelOffset(R.dimen.popupmenu_yoff));
                }
            });

            CustomMenu customMenu = new CustomMenu(activity);

            // Starts at 1 because selection mode begins from a long press that has already
            // selected one item.
            selectCount = 1;
            setInfoText(getString(R.string.select_info, selectCount));

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Leaving action mode clears selectedData and every item's downloaded flag, so the
            // grid shows no marks.
            WallPaperBaseFragment.this.mode = 1;
            selectedData.clear();
            WallPaperBaseFragment.this.mode = 1;
            clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            return true;
        }
    }

    /**
     * Called from a worker thread. It loops over a copy of selectedData so later changes to that
     * list cannot disturb the loop. Only items with the downloaded flag set are deleted, each as
     * the MediaStore image row whose _ID equals item.fileSize. The in-memory removal is posted to
     * handler, and a final runnable resets the count text to 0 and refreshes the grid.
     */
    void deleteSelected() {
        ArrayList<WallpaperItem> tempSelectedList = new ArrayList<WallpaperItem>();
        tempSelectedList.addAll(selectedData);
        for (WallpaperItem item : tempSelectedList) {
            if (item.downloaded) {
                contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = ?", new String[]{String.valueOf(item.fileSize)});
                handler.post(new Runnable() { public void run() {
                if (mDatas.contains(item))
                    mDatas.remove(item);
                }});
            }

        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionModeCallback.setInfoText(getString(R.string.select_info, 0));
                mAdapter.notifyDataSetChanged();

                // Shows the no-download message when the delete has emptied the grid.
                if (mDatas.size() == 0) {
                    empty.setText(R.string.no_download_image);
                    empty.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    /**
     * Removes the item at position from the grid at once and returns its url so the caller can act
     * on the file. The position must be valid for mDatas.
     */
    public String removeWallpaper(int position) {


        String url = mDatas.get(position).url;
        mDatas.remove(position);
        File f = new File(url);


        mAdapter.notifyDataSetChanged();

        if (mDatas.size() == 0) {
            empty.setText(R.string.no_download_image);
            empty.setVisibility(View.VISIBLE);
        }

        return url;

    }

    /**
     * Assigned in setupGrid, so deleteSelected depends on the view having been set up.
     */
    ContentResolver contentResolver;


    /**
     * Resets to browsing mode and always reports the back press as handled.
     */
    @Override
    public boolean handleBack() {

        mode = 1;
        return true;
    }

    /**
     * The branch is chosen by selectCount, while the Uris come from selectedData items whose
     * downloaded flag is set. Example: selectCount 3 with three flagged items sends one
     * ACTION_SEND_MULTIPLE carrying three file Uris.
     */
    public void shareSelected() {
        if (selectCount > 1) {

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sharingIntent.setType("image/*");

            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            for (WallpaperItem wallpaperItem : selectedData) {
                if (wallpaperItem.downloaded)
                    imageUris.add(Uri.parse("file://" + wallpaperItem.url));
            }

            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

            // A missing share target is caught and reported with a toast.
            try {
                startActivity(Intent.createChooser(sharingIntent, getText(R.string.share_wallpaper)));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(activity, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
            }
        } else if (selectCount == 1) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");

            Uri imageUri = null;
            // Takes only the first flagged item; if none is flagged, EXTRA_STREAM is put as null.
            for (WallpaperItem wallpaperItem : selectedData) {
                if (wallpaperItem.downloaded) {
                    imageUri = Uri.parse("file://" + wallpaperItem.url);
                    break;
                }
            }


            intent.putExtra(Intent.EXTRA_STREAM, imageUri);

            try {
                startActivity(Intent.createChooser(intent, getText(R.string.share_wallpaper)));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(activity, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, R.string.please_to_select_wallpaper, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks every item through its downloaded flag and appends all of them to selectedData.
     * Callers clear selectedData first and then set selectCount from its size.
     */
    void selectAll() {
        for (int i = 0; i < mDatas.size(); i++) {
            mDatas.get(i).downloaded = true;
        }

        selectedData.addAll(mDatas);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears every item's flag but leaves selectedData alone; onDestroyActionMode clears that list
     * itself.
     */
    private void clearSelection() {
        int length = mDatas.size();
        for (int i = 0; i < length; i++) {
            mDatas.get(i).downloaded = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The position comes from tag_2, which getView rewrites on every bind, so a recycled
            // view reports the position it now shows.
            int position = (Integer) v.getTag(R.id.tag_2);
            if (mode == 2) {

                boolean isSelect = mDatas.get(position).downloaded;
                // Adds -1 when the item was selected and +1 when it was not. Example: with 3
                // selected, tapping a selected item gives 2 and hides its flag.
                selectCount = (isSelect ? -1 : 1) + selectCount;
                mDatas.get(position).downloaded = !isSelect;
                actionModeCallback.setInfoText(getString(R.string.select_info, selectCount));
                // Membership in selectedData, not the downloaded value just flipped, decides
                // whether the flag view is hidden or shown.
                if (selectedData.contains(mDatas.get(position))) {
                    selectedData.remove(mDatas.get(position));

                    v.findViewById(R.id.imageView_flag).setVisibility(View.GONE);
                } else {
                    selectedData.add(mDatas.get(position));

                    v.findViewById(R.id.imageView_flag).setVisibility(View.VISIBLE);
                }


                // Deselecting the last item leaves selection mode.
                if (selectCount == 0) {
                    activity.finishSelectionMode();
                }
            } else {
                ((MainActivity) getActivity()).openWallpapers(mLoadType, 1, getItemCount(), position);
            }

        }
    };


    /**
     * Dialog offering to import a wallpaper from the camera or the gallery.
     */
    ImageOptionDialog importDialog;

    /**
     * Enters selection mode only from browsing mode. Returning true consumes the long press, so
     * the click listener does not also fire.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = (Integer) v.getTag(R.id.tag_2);
            if (mode != 2) {
                mode = 2;
                selectCount = 1;
                activity.beginSelectionMode(actionModeCallback);
                int length = mDatas.size();
                // Marks only the pressed item and clears any flag left on the others.
                for (int i = 0; i < length; i++) {
                    mDatas.get(i).downloaded = (i == position) ? true : false;

                }

                // Added without clearing selectedData; onDestroyActionMode and the delete flow
                // empty it.
                selectedData.add(mDatas.get(position));
                mAdapter.notifyDataSetChanged();

            }
            return true;
        }
    };

    View mProLayout;


    /**
     * Shows the imageView_selector overlay while a finger is on a cell and hides it when the
     * pointer leaves the cell's hit rectangle.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        Rect rect = new Rect();
        float rawx;
        float correctY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // The raw Y is shifted toward the grid's coordinates by subtracting a fixed 30 dp
                // title height and the action bar height. Example: at density 3 with a 168 px
                // action bar, a raw Y of 600 becomes 600 - 90 - 168 = 342.
                int titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
                int actionBarHeight = activity.getSupportActionBar().getHeight();
                rawx = event.getRawX();
                correctY = event.getRawY() - titleHeight - actionBarHeight;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (v.findViewById(R.id.imageView_selector) != null)
                            v.findViewById(R.id.imageView_selector).setVisibility(View.VISIBLE);
                        // The hit rectangle is captured on ACTION_DOWN in the parent's coordinates
                        // and reused by later ACTION_MOVE events.
                        v.getHitRect(rect);
                        break;
                    // DOWN, UP and CANCEL reach the final return false, so the view's own click
                    // and long-click handling still runs.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (v.findViewById(R.id.imageView_selector) != null)
                            v.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains((int) rawx, (int) correctY)) {
                            if (v.findViewById(R.id.imageView_selector) != null)
                                v.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
                        } else {
                            if (v.findViewById(R.id.imageView_selector) != null)
                                v.findViewById(R.id.imageView_selector).setVisibility(View.VISIBLE);
                        }
                        // Move and any other actions are consumed.
                        return true;

                    default:
                        return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    };


    /**
     * Per-row view cache stored under tag_1; thumbTask holds the row's image request.
     */
    static class ThumbViewHolder {
        ThumbImagView thumbImg;
        ImageView thumbFlag;
        ImageLoader.ImageContainer thumbTask;
        RelativeLayout thumbLy;
    }


    /**
     * Binds mDatas to cells of the current item size. Thumbnails load through a Volley ImageLoader
     * that shares the activity's request queue and bitmap cache.
     */
    class GridAdapter extends BaseAdapter {
        /**
         * Each distinct row view the adapter has returned is added once.
         */
        private ArrayList<View> mReuseableViews;
        private RequestQueue mImageRequestQueue;
        private ImageLoader imageLoader;


        public GridAdapter() {
            super();
            mReuseableViews = new ArrayList<View>();
            mImageRequestQueue = activity.getImageCache();
            imageLoader = new ImageLoader(mImageRequestQueue, activity.getBitmapCache(), activity.getResources());
        }

        public int getCount() {
            return mDatas.size();
        }

        /**
         * Returns null; the listeners read mDatas through the position tag instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbViewHolder holder;
            RelativeLayout.LayoutParams lp;
            if (convertView == null) {
                // New rows get fresh layout params; recycled rows reuse the image view's params,
                // which are resized below.
                lp = new RelativeLayout.LayoutParams(mItemWidth, mItemHeight);
                holder = new ThumbViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.local_gallary_item, null);
                holder.thumbLy = (RelativeLayout) convertView.findViewById(R.id.local_relativelayout);

                holder.thumbImg = (ThumbImagView) convertView.findViewById(R.id.imageView_thumb);

                holder.thumbFlag = (ImageView) convertView.findViewById(R.id.imageView_flag);

                convertView.setTag(R.id.tag_1, holder);
            } else {
                holder = (ThumbViewHolder) convertView.getTag();
                // The holder is kept under tag_1 because tag_2 carries the position.
                holder = (ThumbViewHolder) convertView.getTag(R.id.tag_1);
                lp = (RelativeLayout.LayoutParams) holder.thumbImg.getLayoutParams();
            }

            if (!mReuseableViews.contains(convertView)) {
                mReuseableViews.add(convertView);
            }
            // Listeners are reattached on every bind, and tag_2 is updated to the row now shown.
            convertView.setOnTouchListener(touchListener);
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);
            convertView.setTag(R.id.tag_2, position);

            // The size is reapplied on every bind so recycled rows follow the current mItemWidth
            // and mItemHeight.
            lp.width = mItemWidth;
            lp.height = mItemHeight;
            holder.thumbImg.setLayoutParams(lp);
            // Top padding supplies the vertical gap between rows, matching the horizontal spacing
            // set in setupGrid.
            if (!isSingle)
                holder.thumbLy.setPadding(0, activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing), 0, 0);
            else
                holder.thumbLy.setPadding(0, activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing), 0, 0);


            // Skips binding when the position is beyond the list.
            if (mDatas.size() > position) {
                WallpaperItem item = mDatas.get(position);

                if (item != null) {


                    // The downloaded flag controls the selected badge.
                    if (item.downloaded) {
                        holder.thumbFlag.setVisibility(View.VISIBLE);
                        holder.thumbFlag.setImageResource(R.drawable.bg_pics_selected);
                    } else {
                        holder.thumbFlag.setVisibility(View.GONE);
                    }


                    // Tags the image view with the url being requested for it.
                    holder.thumbImg.setTag(item.url);
                    // thumb_loading is passed for both resource arguments of the listener.
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.thumbImg, R.color.thumb_loading,
                            R.color.thumb_loading, true, null);
                    // The request is scaled to the cell size, and its container is kept in the
                    // holder.
                    holder.thumbTask = imageLoader.get(holder.thumbImg, item.url, listener, mItemWidth, mItemHeight);
                }
            }

            return convertView;
        }


    }

    /**
     * Sends uri to a crop activity whose aspect and output both equal the target size. Type 1 uses
     * twice the screen width and writes to wallpaperX2Dir; for example, a 1080 by 1920 screen
     * gives 2160 by 1920. Any other type uses the screen size and writes to wallpaperX1Dir. The
     * result arrives as request code 3.
     */
    public void startCrop(Uri uri, int type) {
        int x, y;
        String dir;

        if (type == 1) {
            x = WallpaperConfig.getScreenWidth(activity) * 2;
            y = WallpaperConfig.getScreenHeight(activity);
            dir = StorageUtils.wallpaperX2Dir;
        } else {
            x = WallpaperConfig.getScreenWidth(activity) * 1;
            y = WallpaperConfig.getScreenHeight(activity);
            dir = StorageUtils.wallpaperX1Dir;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", x);
        intent.putExtra("aspectY", y);
        intent.putExtra("outputX", x);
        intent.putExtra("outputY", y);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        // The cropped image is written to outputUri rather than returned in the intent.
        intent.putExtra("return-data", false);

        intent.putExtra("noFaceDetection", true); // no face detection

        Calendar date = Calendar.getInstance();
        String strYear = String.valueOf(date.get(Calendar.YEAR));
        // Each field below the year is zero-padded to two digits by writing its tens digit and
        // then its units digit. Calendar.MONTH is zero-based, so a value of 2 becomes 3 and then
        // "03"; minute 5 gives "05".
        String strMonth = String.valueOf((date.get(Calendar.MONTH) + 1) / 10) + String.valueOf((date.get(Calendar.MONTH) + 1) % 10);
        String strDay = String.valueOf(date.get(Calendar.DAY_OF_MONTH) / 10) + String.valueOf(date.get(Calendar.DAY_OF_MONTH) % 10);
        String strHour = String.valueOf(date.get(Calendar.HOUR_OF_DAY) / 10) + String.valueOf(date.get(Calendar.HOUR_OF_DAY) % 10);
        String strminute = String.valueOf(date.get(Calendar.MINUTE) / 10) + String.valueOf(date.get(Calendar.MINUTE) % 10);
        String strSecond = String.valueOf(date.get(Calendar.SECOND) / 10) + String.valueOf(date.get(Calendar.SECOND) % 10);
        // Joined as year, month, day, hour, minute and second with no separators, so two crops
        // started in the same second get the same name.
        String strFileName = strYear+strMonth+strDay+strHour+strminute+strSecond;
        // Kept in the field so onActivityResult can scan it.
        outputUri = Uri.fromFile(new File(dir + File.separatorChar + strFileName + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", "JPEG");

        // Launched from the activity, so the result reaches the activity's onActivityResult with
        // request code 3.
        getActivity().startActivityForResult(intent, 3);
    }


    /**
     * Request codes follow the launches in this class: 1 is a camera capture to temp.jpg, 2 a
     * gallery pick, 3 a crop. Capture and pick both lead to startCrop, with type 2 in single mode
     * and type 1 in rolling mode. A crop result triggers a media scan and a reload. A cancelled
     * result or null data returns early without calling super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // Checked before the null-data test because the captured image is read from temp.jpg, not
        // from the returned intent.
        if (requestCode == 1) {
            File temp = new File(Environment.getExternalStorageDirectory() +  "/temp.jpg");
            if (isSingle) {
                startCrop(Uri.fromFile(temp), 2);
            } else {
                startCrop(Uri.fromFile(temp), 1);
            }

        }
        if (data == null) {
            return;
        }
        // The gallery result carries the chosen image's Uri in its data.
        if (requestCode == 2) {
            if (isSingle) {
                startCrop(data.getData(), 2);
            } else {
                startCrop(data.getData(), 1);
            }
        }

        if (requestCode == 3) {


            // Broadcasts a scan request for the cropped file, then starts a new load.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
            startLoad();
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Settings and About open their activities. The image item shows a dialog whose two entries
     * start a camera capture (request 1) or a gallery pick (request 2).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.action_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.action_image:

                View.OnClickListener cameraListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The capture target is temp.jpg at the external storage root, the same
                        // file onActivityResult crops for request 1.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                        getActivity().startActivityForResult(intent, 1);
                        importDialog.dismiss();
                    }
                };

                View.OnClickListener localListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        getActivity().startActivityForResult(intent, 2);
                        importDialog.dismiss();
                    }
                };


                // The dialog is built on first use and then reused, so the listeners captured at
                // that time serve every later showing.
                if (importDialog == null) {
                    importDialog = new ImageOptionDialog.Builder(activity)
                            .setTitle(R.string.imoprt_wallpaper).setItems(R.array.import_wallpaper_option, cameraListener, localListener).create();

                }
                importDialog.show();
                break;
        }
        // Super's result is returned for every item, including those handled here.
        return super.onOptionsItemSelected(item);
    }
}
