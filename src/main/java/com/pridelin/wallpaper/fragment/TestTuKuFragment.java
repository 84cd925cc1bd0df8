/*
 * Shows locally stored wallpaper images in a grid, loaded from the media store on a background
 * thread, and lets the user open one, select several to delete or share, or import a new one from
 * the camera or gallery followed by a crop. startLoad bumps requestId and runs a MediaStoreLoader
 * on a new thread; its onLoaded callback replaces items on the handler's thread only if the id
 * still matches, then the handler clears the loading state and shows or hides the empty text. A
 * long press enters select mode through SelectionActionCallback. In this fragment the downloaded
 * flag on each WallpaperItem serves as the selection mark, kept alongside selectedItems and
 * selectedCount, which clicks, select-all, delete and action-mode teardown all update. Import
 * chains three activity results: capture or pick, then a crop into a wallpaper directory, then a
 * media scan and reload.
 */
package com.pridelin.wallpaper.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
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
 * handleBack, required by MainActivity.BackHandler, switches the fragment back to browse mode and
 * returns true.
 */
public class TestTuKuFragment extends Fragment implements MainActivity.BackHandler {
    private GridView gridView;
    private MainActivity activity;

    /**
     * Set in onCreate and again in initGrid from WallpaperConfig according to singleMode; getView
     * uses them both to size each thumb view and as the decode size passed to the image loader.
     */
    private int thumbWidth;
    private int thumbHeight;
    private int rollingSpacingStart;
    private int rollingSpacingEnd;
    private int singleSpacingStart;
    private int singleSpacingEnd;
    /**
     * Either "single" or "rolling"; passed to MainActivity.openWallpapers when a thumbnail is
     * clicked in browse mode.
     */
    private String type;

    private View progressLayer;
    private TextView emptyView;
    private ProgressDialog progressDialog;

    /**
     * Backs the adapter. A load replaces its contents on the handler's thread, and select mode
     * changes the downloaded flag of its elements in place.
     */
    private ArrayList<WallpaperItem> items;
    /**
     * Items picked in select mode, holding the same objects as items; clicks toggle membership
     * with contains, remove and add.
     */
    private ArrayList<WallpaperItem> selectedItems;
    private GridAdapter adapter;

    /**
     * Incremented by each startLoad and handed to the loader, so a result counts only if it
     * carries the newest id. Example: loads with ids 1 and 2 are started; when id 1 returns, get()
     * gives 2, so LOADING_IGNORED is sent and items stays as it is.
     */
    private AtomicInteger requestId = new AtomicInteger(0);
    /**
     * True from startLoad until the handler receives LOADING_FINISHED or LOADING_ERROR;
     * loadIfEmpty checks it to avoid starting a second load. An ignored result leaves it set.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Read from the "page" argument; only page 0 starts a load in onCreateView, other pages wait
     * for loadIfEmpty to be called.
     */
    private int initialPage = 0;
    private boolean singleMode = false;

    /**
     * Codes for the handler below; onLoaded sends FINISHED or IGNORED.
     */
    private static final int LOADING_FINISHED = 0x01;
    private static final int LOADING_ERROR = 0x02;
    private static final int LOADING_IGNORED = 0x03;

    /**
     * MODE_BROWSE or MODE_SELECT; decides whether a click opens the wallpaper viewer or toggles
     * selection.
     */
    private int mode = 1;
    private static final int MODE_BROWSE = 1;
    private static final int MODE_SELECT = 2;
    /**
     * Count shown on the action mode button; long press and onCreateActionMode set it to 1, clicks
     * add or subtract one, select-all sets it to selectedItems.size(), and reaching 0 by click
     * ends selection mode.
     */
    private int selectedCount;

    private SelectionActionCallback actionCallback;

    private ContentResolver contentResolver;

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the fragment; the loader thread's posts and messages are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The posted list replacement from onLoaded is already done, so the adapter
                // refresh and the empty check see the new contents.
                case LOADING_FINISHED:
                    loading.set(false);
                    setLoading(false);
                    adapter.notifyDataSetChanged();
                    if (items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(R.string.no_download_image);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;

                // Ends the loading state without touching items, so the grid keeps what it showed
                // before.
                case LOADING_ERROR:
                    loading.set(false);
                    setLoading(false);
                    break;

                // Only tells the parent that loading stopped; the loading flag is left for the
                // newer request to clear.
                case LOADING_IGNORED:
                    setLoading(false);
                    break;
            }
        }
    };

    /**
     * Only onLoaded acts; the paging callbacks are empty here.
     */
    LoadCallback loadListener = new LoadCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int page, int start, ArrayList<WallpaperItem> added, ArrayList<WallpaperItem> all,
                int total, int load) {
        }

        @Override
        public void onRefreshed(int page, int start, ArrayList<WallpaperItem> added, ArrayList<WallpaperItem> all,
                int total, int load) {
        }

        @Override
        public void onLoaded(int id, ArrayList<WallpaperItem> locals) {
            // A result from an older request is dropped, so a slow earlier load cannot overwrite a
            // newer one.
            if (id == requestId.get()) {
                // The list backs the adapter, so it changes only on the UI thread, before LOADING_FINISHED.
                handler.post(new Runnable() { public void run() {
                items.clear();
                items.addAll(locals);
                }});
                // Queued after the runnable on the same handler, so it is processed once items
                // holds locals.
                handler.sendEmptyMessage(LOADING_FINISHED);
            } else {
                handler.sendEmptyMessage(LOADING_IGNORED);
            }
        }
    };

    /**
     * Reads the mode and page arguments, picks thumbnail size and type for that mode, and creates
     * the two lists. The host activity must be a MainActivity, or the cast fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        Bundle args = getArguments();
        // Without arguments the fragment keeps rolling mode and page 0.
        if (args != null) {
            singleMode = args.getBoolean("is_single");
            initialPage = args.getInt("page");
        }

        if (singleMode) {
            thumbWidth = WallpaperConfig.getSingleItemWidth(getActivity());
            thumbHeight = WallpaperConfig.getSingleItemHeight(getActivity());
            type = "single";
        } else {
            thumbWidth = WallpaperConfig.getRollingItemWidth(getActivity());
            thumbHeight = WallpaperConfig.getRollingItemHeight(getActivity());
            type = "rolling";
        }

        // Created here rather than per view, so onDestroyView clears them instead of replacing
        // them.
        items = new ArrayList<WallpaperItem>();
        selectedItems = new ArrayList<WallpaperItem>();
        rollingSpacingStart = activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
        rollingSpacingEnd = activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
        singleSpacingStart = activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
        singleSpacingEnd = activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
    }

    /**
     * Builds the grid view, attaches a fresh selection callback and adapter, and starts loading at
     * once for page 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built here because clicks and long clicks call into it, and it needs the activity stored
        // in onCreate.
        actionCallback = new SelectionActionCallback(activity);
        View view = inflater.inflate(R.layout.base_thumb_layout, null);
        gridView = (GridView) view.findViewById(R.id.grid_thumb);
        progressLayer = view.findViewById(R.id.pro_layer);
        emptyView = (TextView) view.findViewById(R.id.txt_empty);

        // Needs gridView, progressLayer and emptyView found first, because it configures the grid
        // and binds the adapter.
        initGrid();
        setHasOptionsMenu(true);
        // only the first page starts loading right away
        if (initialPage == 0) {
            loadIfEmpty();
        }

        return view;
    }

    /**
     * Empties both lists and the grid's child views; mode and selectedCount are left as they are.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
        }
        // Clearing items makes getItemCount return 0, so loadIfEmpty will start a load again once
        // a new view exists.
        items.clear();
        selectedItems.clear();
        gridView.removeAllViewsInLayout();
    }

    /**
     * Reports the loading state to the parent fragment when it implements LoadingListener; with
     * any other parent, or none, nothing happens.
     */
    private void setLoading(boolean isLoading) {
        Fragment fragment = this.getParentFragment();
        if (fragment instanceof LoadingListener) {
            ((LoadingListener) fragment).updateLoading(isLoading);
        }
    }

    /**
     * Rolling mode uses 2 columns and the rolling spacing, single mode uses 3 columns and the
     * single spacing, with left and right padding equal to that spacing.
     */
    public void initGrid() {
        if (!singleMode) {
            gridView.setNumColumns(2);
            int horizontalSpacing = getActivity().getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
            gridView.setHorizontalSpacing(horizontalSpacing);
            gridView.setPadding(horizontalSpacing, 0, horizontalSpacing, 0);
            thumbWidth = WallpaperConfig.getRollingItemWidth(getActivity());
            thumbHeight = WallpaperConfig.getRollingItemHeight(getActivity());
        } else {
            gridView.setNumColumns(3);
            int horizontalSpacing = getActivity().getResources().getDimensionPixelOffset(R.dimen.single_spacing);
            gridView.setHorizontalSpacing(horizontalSpacing);
            gridView.setPadding(horizontalSpacing, 0, horizontalSpacing, 0);
            thumbWidth = WallpaperConfig.getSingleItemWidth(getActivity());
            thumbHeight = WallpaperConfig.getSingleItemHeight(getActivity());
        }

        // The delete progress dialog is created once and kept across view recreations; it cannot
        // be cancelled by the user.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.deleting_wallpaper));
        }

        contentResolver = activity.getContentResolver();
        // A new adapter on each call, tied to the activity's request queue and bitmap cache.
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);

        // Only warns; the grid is still set up and startLoad makes its own storage check.
        if (!StorageUtils.isStorageReady()) {
            Toast.makeText(activity, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a load only when the grid is empty and no load is running.
     */
    public void loadIfEmpty() {
        if (getItemCount() == 0 && !isLoading()) {
            startLoad();
        }
    }

    /**
     * Without storage it posts an update that hides the progress layer and shows the missing-card
     * text, without setting the loading flag. Otherwise it runs a MediaStoreLoader on a new thread
     * under a fresh request id.
     */
    private void startLoad() {
        if (!StorageUtils.isStorageReady()) {
            // no storage: show the message instead of loading
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressLayer.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.sdcard_not_found);
                }
            });
        } else {
            // Incremented before the loader is built, so the loader carries the new id and any
            // earlier request becomes stale.
            requestId.addAndGet(1);
            MediaStoreLoader loader = new MediaStoreLoader(activity, singleMode ? 2 : 1, requestId.get(),
                    loadListener);
            // Set before the thread starts so a loadIfEmpty call that arrives meanwhile sees a
            // running load.
            loading.set(true);
            setLoading(true);
            new Thread(loader).start();
        }
    }

    /**
     * Returns 0 before onCreate has created the list.
     */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Grid adapter over items; each row's image comes from a Volley ImageLoader that uses the
     * activity's request queue and bitmap cache.
     */
    class GridAdapter extends BaseAdapter {

        /**
         * Every row view the grid asks to bind is recorded here once; contains is a linear scan
         * over it.
         */
        private ArrayList<View> recycledViews = new ArrayList<View>();
        private RequestQueue requestQueue = activity.getImageCache();
        private ImageLoader imageLoader = new ImageLoader(requestQueue, activity.getBitmapCache(),
                activity.getResources());

        public GridAdapter() {
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns null; the listeners look items up by the position stored on each row instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a row, stores its position under tag_2 for the listeners, resizes the
         * thumb, shows the flag when the item is marked and starts the image request at thumb
         * size.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            RelativeLayout.LayoutParams params;
            ViewHolder holder;

            // A new row gets a ViewHolder stored under tag_1; its new layout params are replaced
            // below by the thumb view's own.
            if (convertView == null) {
                params = new RelativeLayout.LayoutParams(thumbWidth, thumbHeight);
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.local_gallary_item, null);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.local_relativelayout);
                holder.thumbView = (ThumbImagView) convertView.findViewById(R.id.imageView_thumb);
                holder.flagView = (ImageView) convertView.findViewById(R.id.imageView_flag);
                convertView.setTag(R.id.tag_1, holder);
            } else {
                ViewHolder thumbHolder = (ViewHolder) convertView.getTag();
                holder = (ViewHolder) convertView.getTag(R.id.tag_1);
                // A reused row takes the thumb view's current layout params, which are then
                // resized in place.
                params = (RelativeLayout.LayoutParams) holder.thumbView.getLayoutParams();
            }

            if (!recycledViews.contains(convertView)) {
                recycledViews.add(convertView);
            }

            convertView.setOnTouchListener(touchListener);
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);
            // Overwritten on each bind, because a reused row may now stand for a different
            // position.
            convertView.setTag(R.id.tag_2, position);

            // Reset on every bind, so a row reused after initGrid changed the thumb size takes the
            // current size.
            params.width = thumbWidth;
            params.height = thumbHeight;
            holder.thumbView.setLayoutParams(params);

            // The top padding uses the same spacing as the columns, giving a vertical gap between
            // rows.
            if (!singleMode) {
                holder.container.setPadding(
                        0,
                        activity.getResources().getDimensionPixelOffset(
                                R.dimen.rolling_spacing), 0, 0);
            } else {
                holder.container.setPadding(
                        0,
                        activity.getResources().getDimensionPixelOffset(
                                R.dimen.single_spacing), 0, 0);
            }

            // Skips binding when the position is beyond the list, leaving the row's old content.
            if (items.size() > position) {
                WallpaperItem item = items.get(position);
                if (item != null) {
                    // Within this fragment downloaded marks the item as selected, so the flag
                    // shows which thumbs are picked.
                    if (item.downloaded) {
                        holder.flagView.setVisibility(View.VISIBLE);
                        holder.flagView.setImageResource(R.drawable.bg_pics_selected);
                    } else {
                        holder.flagView.setVisibility(View.GONE);
                    }

                    holder.thumbView.setTag(item.url);
                    // Shows the thumb_loading color both while the image loads and when it fails.
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.thumbView, R.color.thumb_loading,
                            R.color.thumb_loading, true, null);
                    // The request is scaled to the thumb size; the returned container is kept in
                    // the holder.
                    holder.imageContainer = imageLoader.get(holder.thumbView, item.url, listener, thumbWidth,
                            thumbHeight);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views so a reused row skips findViewById.
     */
    static class ViewHolder {
        RelativeLayout container;
        ThumbImagView thumbView;
        ImageView flagView;
        ImageLoader.ImageContainer imageContainer;
    }

    /**
     * Shows the row's selector overlay while the finger is down and inside the row, and hides it
     * when it leaves or lifts.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        Rect hitRect = new Rect();
        float x;
        float y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean consumed = false;
            // Raw screen coordinates are shifted up by 30dp plus the action bar height before
            // comparing them with the hit rect, which is in the parent's coordinates. Example: at
            // density 3 the offset is 90px; with a 150px action bar, a raw y of 600 is tested as
            // 360.
            int forcedOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F,
                    activity.getResources().getDisplayMetrics());
            int actionBarHeight = activity.getSupportActionBar().getHeight();
            x = event.getRawX();
            y = event.getRawY() - forcedOffset - actionBarHeight;
            // Down, up and cancel return false, so the row's own touch handling still sees them
            // and click and long click keep working; move and other actions return true.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (view.findViewById(R.id.imageView_selector) != null) {
                        view.findViewById(R.id.imageView_selector).setVisibility(View.VISIBLE);
                    }
                    // The row's bounds are captured on down and checked on each following move.
                    view.getHitRect(hitRect);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (view.findViewById(R.id.imageView_selector) != null) {
                        view.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (hitRect.contains((int) x, (int) y)) {
                        if (view.findViewById(R.id.imageView_selector) != null) {
                            view.findViewById(R.id.imageView_selector).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view.findViewById(R.id.imageView_selector) != null) {
                            view.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
                        }
                    }
                    consumed = true;
                    break;
                default:
                    consumed = true;
                    break;
            }
            return consumed;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Position set by getView under tag_2.
            int position = (Integer) view.getTag(R.id.tag_2);
            if (mode == MODE_SELECT) {
                // Toggles the item's mark and adjusts the count by it. Example: with 3 selected,
                // tapping a marked item gives 2, tapping an unmarked one gives 4.
                boolean downloaded = items.get(position).downloaded;
                selectedCount = selectedCount + (downloaded ? -1 : 1);
                items.get(position).downloaded = !downloaded;
                actionCallback.setCountText(getString(R.string.select_info, selectedCount));
                // Membership in selectedItems is toggled separately from the mark, by whether the
                // list already holds the item.
                if (selectedItems.contains(items.get(position))) {
                    selectedItems.remove(items.get(position));
                    view.findViewById(R.id.imageView_flag).setVisibility(View.GONE);
                } else {
                    selectedItems.add(items.get(position));
                    view.findViewById(R.id.imageView_flag).setVisibility(View.VISIBLE);
                }
                // Deselecting the last item ends selection mode through the activity.
                if (selectedCount == 0) {
                    activity.finishSelectionMode();
                }
            } else {
                ((MainActivity) getActivity()).openWallpapers(type, 1, getItemCount(), position);
            }
        }
    };

    /**
     * Enters select mode with only the pressed item marked; returning true consumes the long
     * click, so no click follows it.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = (Integer) v.getTag(R.id.tag_2);
            // In select mode a long press does nothing but is still consumed.
            if (mode != MODE_SELECT) {
                mode = MODE_SELECT;
                selectedCount = 1;
                activity.beginSelectionMode(actionCallback);
                int size = items.size();
                // Clears every other mark, so marks left from an earlier selection do not survive.
                for (int i = 0; i < size; i++) {
                    items.get(i).downloaded = i == position ? true : false;
                }
                selectedItems.add(items.get(position));
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    /**
     * Called on the delete dialog's worker thread. For each selected item still marked, it deletes
     * the media store row whose _id equals the item's fileSize, then queues the list removal and
     * the grid refresh on the UI side.
     */
    void deleteSelected() {
        // A copy is iterated because matching items are removed from the shared lists while the
        // loop runs.
        ArrayList<WallpaperItem> selected = new ArrayList<WallpaperItem>();
        selected.addAll(selectedItems);
        for (WallpaperItem item : selected) {
            // Items that were unmarked after selection are skipped.
            if (item.downloaded) {
                contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id = ?",
                        new String[] { String.valueOf(item.fileSize) });
                // The removal is posted because items backs the adapter and must only change on
                // the handler's thread.
                handler.post(new Runnable() { public void run() {
                if (items.contains(item)) {
                    items.remove(item);
                }
                }});
            }
        }

        // Resets the count text to 0, refreshes the grid and shows the empty text once every item
        // is gone.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionCallback.setCountText(getString(R.string.select_info, 0));
                adapter.notifyDataSetChanged();
                if (items.size() == 0) {
                    emptyView.setText(R.string.no_download_image);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Drives the selection action bar: a button showing the count opens a popup that selects all
     * or cancels, and menu items delete, share or select all.
     */
    class SelectionActionCallback implements ActionMode.Callback {

        private Activity activity;
        private PopupWindow popupWindow;
        private Button selectionButton;
        private View actionModeContentView;
        private View popupMenuContentView;

        public SelectionActionCallback(Activity activity) {
            this.activity = activity;
        }

        /**
         * Needs onCreateActionMode to have run, since selectionButton is assigned there.
         */
        public void setCountText(String text) {
            selectionButton.setText(text);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.local_gallary_del:
                    // Deletion requires ready storage and at least one selected item, each failure
                    // showing its own toast, then asks for confirmation.
                    if (StorageUtils.isStorageReady()) {
                        if (selectedCount > 0) {
                            CustomDialog dialog = new CustomDialog.Builder(activity)
                                    .setTitle(R.string.delete_title).setMessage(R.string.ok_to_delete)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletion, clearing the list and finishing selection
                                            // mode run on a new thread behind the progress dialog,
                                            // while selectedCount is zeroed at once on the UI
                                            // thread.
                                            dialog.dismiss();
                                            progressDialog.show();
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    deleteSelected();
                                                    selectedItems.clear();
                                                    TestTuKuFragment.this.activity.finishSelectionMode();
                                                    progressDialog.dismiss();
                                                }
                                            }.start();
                                            selectedCount = 0;
                                        }
                                    }).create();

                            // The dialog is widened to full width after show.
                            dialog.show();
                            Window dialogWindow = dialog.getWindow();
                            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                            lp.width = WindowManager.LayoutParams.FILL_PARENT;
                            dialogWindow.setAttributes(lp);
                        } else {
                            Toast.makeText(activity, R.string.please_to_select_wallpaper, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.local_gallary_share:
                    shareSelected();
                    break;
                case R.id.action_select_all:
                    // When everything is already selected this ends selection mode; otherwise the
                    // list is cleared and refilled with every item.
                    if (selectedItems.size() == items.size()) {
                        TestTuKuFragment.this.activity.finishSelectionMode();
                    } else {
                        // Cleared first because selectAll appends all items, which would add
                        // duplicates. Example: with 2 of 5 selected, clearing and refilling leaves
                        // 5.
                        selectedItems.clear();
                        selectAll();
                        selectedCount = selectedItems.size();
                        setCountText(getString(R.string.select_info, selectedCount));
                    }
                    break;
            }
            return true;
        }

        /**
         * Switches the fragment to select mode, inflates the delete and share menu with 24 by 24
         * icons, installs the custom count button and prepares its popup.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            TestTuKuFragment.this.mode = MODE_SELECT;
            mode.getMenuInflater().inflate(R.menu.activity_main, menu);
            MenuIconHelper.setMenuIcon(TestTuKuFragment.this.activity, menu.findItem(R.id.local_gallary_del),
                    R.raw.ic_delete_24px, 24, 24);
            MenuIconHelper.setMenuIcon(TestTuKuFragment.this.activity, menu.findItem(R.id.local_gallary_share),
                    R.raw.ic_share_24px, 24, 24);
            actionModeContentView = LayoutInflater.from(activity).inflate(R.layout.action_mode, null);
            selectionButton = (Button) actionModeContentView.findViewById(R.id.selection_menu);
            mode.setCustomView(actionModeContentView);
            TestTuKuFragment.this.activity.getResources().getDisplayMetrics();
            TestTuKuFragment.this.activity.getSupportActionBar().getHeight();
            ViewGroup.LayoutParams params = actionModeContentView.getLayoutParams();
            // Stretches the custom view to the full height of the action bar.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            actionModeContentView.setLayoutParams(params);
            popupWindow = new PopupWindow(activity);
            popupMenuContentView = LayoutInflater.from(activity).inflate(R.layout.selected, null);
            // The popup's only entry repeats the select-all toggle, then closes the popup.
            popupMenuContentView.findViewById(R.id.selection_popup_menu).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedItems.size() == items.size()) {
                                TestTuKuFragment.this.activity.finishSelectionMode();
                            } else {
                                selectedItems.clear();
                                selectAll();
                                selectedCount = selectedItems.size();
                                setCountText(getString(R.string.select_info, selectedCount));
                            }
                            popupWindow.dismiss();
                        }
                    });
            popupWindow.setContentView(popupMenuContentView);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);// 设置允许在外点击消失
            selectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Labels the popup entry as cancel when all items are selected and as select
                    // all otherwise, before showing it below the action bar view at the configured
                    // offsets.
                    if (selectedItems.size() == items.size()) {
                        ((TextView) popupMenuContentView.findViewById(R.id.selection_popup_menu))
                                .setText(R.string.tuku_actionmode_select_cancel);
                    } else {
                        ((TextView) popupMenuContentView.findViewById(R.id.selection_popup_menu))
                                .setText(R.string.tuku_actionmode_select_all);
                    }
                    popupWindow.showAsDropDown(actionModeContentView, activity.getResources()
                            .getDimensionPixelOffset(R.dimen.popupmenu_xoff), activity.getResources()
                            .getDimensionPixelOffset(R.dimen.popupmenu_yoff));
                }
            });
            new CustomMenu(activity);
            // Starts at 1, matching the single item marked by the long press.
            selectedCount = 1;
            setCountText(getString(R.string.select_info, selectedCount));
            return true;
        }

        /**
         * Returns to browse mode and empties both the selected list and every item's mark, then
         * refreshes the grid; selectedCount keeps its last value.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            TestTuKuFragment.this.mode = MODE_BROWSE;
            selectedItems.clear();
            TestTuKuFragment.this.mode = MODE_BROWSE;
            clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

    /**
     * Built on the first import request and reused after that.
     */
    ImageOptionDialog importDialog;

    /**
     * Handles settings, about and image import, then passes the item to super in every case.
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
                View.OnClickListener cameraOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera writes to temp.jpg at the external storage root; request code
                        // 1 is matched in onActivityResult, which reads the same path.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                                .getExternalStorageDirectory(), "temp.jpg")));
                        getActivity().startActivityForResult(intent, 1);
                        importDialog.dismiss();
                    }
                };

                View.OnClickListener galleryOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picks an existing image; request code 2 makes onActivityResult crop the
                        // returned uri.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "image/*");
                        getActivity().startActivityForResult(intent, 2);
                        importDialog.dismiss();
                    }
                };
                if (importDialog == null) {
                    importDialog = new ImageOptionDialog.Builder(activity).setTitle(R.string.imoprt_wallpaper)
                            .setItems(R.array.import_wallpaper_option, cameraOnClickListener,
                                    galleryOnClickListener)
                            .create();
                }
                importDialog.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private Uri outputUri;

    /**
     * Tag 1 crops to twice the screen width into the X2 directory, any other tag to one screen
     * width into the X1 directory. Example: a 1080 by 1920 screen with tag 1 gives aspect and
     * output 2160 by 1920.
     */
    public void cropImage(Uri uri, int tag) {
        int width;
        int height;
        String savePath;
        if (tag == 1) {
            width = WallpaperConfig.getScreenWidth(activity) * 2;
            height = WallpaperConfig.getScreenHeight(activity);
            savePath = StorageUtils.wallpaperX2Dir;
        } else {
            width = WallpaperConfig.getScreenWidth(activity) * 1;
            height = WallpaperConfig.getScreenHeight(activity);
            savePath = StorageUtils.wallpaperX1Dir;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);

        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        // Builds a name from year, month, day, hour, minute and second, writing each part after
        // the year as two digits with /10 and %10, so month 7 becomes "07".
        Calendar c = Calendar.getInstance();
        String fileName = String.valueOf(c.get(Calendar.YEAR))
                + String.valueOf((c.get(Calendar.MONTH) + 1) / 10)
                + String.valueOf((c.get(Calendar.MONTH) + 1) % 10) + String.valueOf(c.get(Calendar.DAY_OF_MONTH) / 10)
                + String.valueOf(c.get(Calendar.DAY_OF_MONTH) % 10) + String.valueOf(c.get(Calendar.HOUR_OF_DAY) / 10)
                + String.valueOf(c.get(Calendar.HOUR_OF_DAY) % 10) + String.valueOf(c.get(Calendar.MINUTE) / 10)
                + String.valueOf(c.get(Calendar.MINUTE) % 10) + String.valueOf(c.get(Calendar.SECOND) / 10)
                + String.valueOf(c.get(Calendar.SECOND) % 10);

        // Kept in a field because the result for request code 3 carries no path, and
        // onActivityResult reads it from here.
        outputUri = Uri.fromFile(new File(savePath + File.separatorChar + fileName + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", "JPEG");
        getActivity().startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture, pick or crop is ignored. Single mode crops with tag 2 at screen
        // width, rolling mode with tag 1 at double width.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 1) {
                File file = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
                if (singleMode)
                    cropImage(Uri.fromFile(file), 2);
                else
                    cropImage(Uri.fromFile(file), 1);
            }

            // Codes 2 and 3 need result data; super is called only when data is present.
            if (data != null) {
                if (requestCode == 2) {
                    if (singleMode)
                        cropImage(data.getData(), 2);
                    else
                        cropImage(data.getData(), 1);
                }
                if (requestCode == 3) {
                    // Announces the cropped file to the media scanner and inserts it into the
                    // media store; a failed insert is swallowed so the reload still runs.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
                    try {
                        android.provider.MediaStore.Images.Media.insertImage(contentResolver,
                                BitmapFactory.decodeFile(outputUri.getPath()), "", "import");
                    } catch (Exception e) {
                    }
                    // A new load bumps the request id, so any load already running is ignored in
                    // favor of this one.
                    startLoad();
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Marks every item and appends all of them to selectedItems; callers clear the list first.
     */
    void selectAll() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).downloaded = true;
        }
        selectedItems.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets marks only; selectedItems is cleared by the caller.
     */
    private void clearSelection() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).downloaded = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Two or more selected items go out as a multiple send of file uris built from each marked
     * item's url; exactly one goes as a single send of the first marked item; zero shows a toast.
     * A missing share target shows a toast instead.
     */
    public void shareSelected() {
        if (selectedCount > 1) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            ArrayList<Uri> selected = new ArrayList<Uri>();
            for (WallpaperItem item : selectedItems) {
                if (item.downloaded) {
                    selected.add(Uri.parse("file://" + item.url));
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selected);
            try {
                startActivity(Intent.createChooser(intent, getText(R.string.share_wallpaper)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
            }
        } else if (selectedCount == 1) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            Uri uri = null;
            for (WallpaperItem item : selectedItems) {
                if (item.downloaded) {
                    uri = Uri.parse("file://" + item.url);
                    break;
                }
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            try {
                startActivity(Intent.createChooser(intent, getText(R.string.share_wallpaper)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, R.string.please_to_select_wallpaper, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean handleBack() {
        mode = MODE_BROWSE;
        return true;
    }
}
