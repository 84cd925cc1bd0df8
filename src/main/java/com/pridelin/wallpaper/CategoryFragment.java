/*
 * Shows the wallpaper categories as a grid of cover tiles and opens a category when a tile is
 * tapped. Category records come from the host MainActivity's maps, or from the network through
 * loadCategories. If that request fails, loadCategories falls back to JSON stored through
 * WallpaperConfig; if it succeeds, it stores the body there. CategoryAdapter lays out twenty cells
 * that alternate between one tile and two tiles, and uses mapPosition to turn each cell into an
 * index into categoryTitles and categoryOrder. It fills cover images from a drawable cache or the
 * ImageLoader. The maps and drawable cache are taken from the activity in onCreate and handed back
 * in onDestroyView, and the isSingle argument picks which category set, endpoint and cache slot
 * every step uses.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pridelin.wallpaper.fragment.FragmentCleaner;
import com.pridelin.wallpaper.http.AsyncHttpClient;
import com.pridelin.wallpaper.http.ResponseHandler;
import com.pridelin.wallpaper.util.ItemRecord;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wtwallpaper.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类fragment
 */

public class CategoryFragment extends Fragment implements View.OnClickListener, FragmentCleaner {
    /**
     * Set in onCreate by casting getActivity(), so attaching this fragment to any activity that is
     * not a MainActivity throws ClassCastException.
     */
    private MainActivity activity;
    View rootView;

    // Map<分类id,分类数据>
    private HashMap<Integer, ItemRecord> normalCategories;
    /**
     * Same shape as normalCategories but filled from the single endpoint; getCategory reads it
     * only when isSingle is true.
     */
    private HashMap<Integer, ItemRecord> singleCategories;
    // 分类页面列表
    GridView gridView;

    // Drawable缓存
    private HashMap<String, BitmapDrawable> bitmapCache;
    /**
     * Comes from the activity's getCategoryCache and backs imageLoader.
     */
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Created in onCreateView; the response handlers call notifyDataSetChanged on it.
     */
    CategoryAdapter adapter;
    // 首次显示位置
    private int initialPosition = 0;
    // 第一个可见元素
    private int firstVisibleItem = 0;

    // 列
    private int columnCount = 2;
    // 是否使用 single 分类数据
    private boolean isSingle = false;
    // 条目尺寸
    private int itemSize;
    /**
     * True from the start of loadCategories until a response handler finishes; reloadIfEmpty
     * checks it so a second load is not started while one is running.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Bumped by every loadCategories call. Each handler keeps the value current at its creation as
     * its code, and only a handler whose code still equals this counter refreshes the adapter.
     */
    private AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Indexed by 1-based display index minus one; getView reaches index 29, so the array needs at
     * least 30 entries.
     */
    private String[] categoryTitles;
    /**
     * Maps display index minus one to the sort_id used as key in the category maps, e.g. display
     * index 2 shows sort_id 17; its 30 entries match the 30 tiles the adapter shows.
     */
    private int[] categoryOrder = {1, 17, 9, 21, 23, 3, 2, 6, 10, 13, 19, 4, 26, 5, 22, 12, 11, 20, 25, 14, 24, 18, 7, 29, 16, 30, 27, 15, 31, 28};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            isSingle = bundle.getBoolean("is_single");
            initialPosition = bundle.getInt("cate_position");
        }
        normalCategories = activity.getPictureMap(false);
        singleCategories = activity.getPictureMap(true);
        bitmapCache = activity.getDrawableCache();
        if (normalCategories == null) {
            normalCategories = new HashMap<Integer, ItemRecord>();
        }
        if (singleCategories == null) {
            singleCategories = new HashMap<Integer, ItemRecord>();
        }
        if (bitmapCache == null) {
            bitmapCache = new HashMap<String, BitmapDrawable>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.gridviews, null);
        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        gridView.setHorizontalSpacing(activity.getResources().getDimensionPixelOffset(R.dimen.category_spacing));
        gridView.setVerticalSpacing(activity.getResources().getDimensionPixelOffset(R.dimen.category_spacing));
        categoryTitles = activity.getResources().getStringArray(R.array.category_titles);
        itemSize = WallpaperConfig.getCategoryItemWidth(getActivity());
        requestQueue = activity.getCategoryCache();
        imageLoader = new ImageLoader(requestQueue, activity.getBitmapCache(), activity.getResources());
        adapter = new CategoryAdapter();
        gridView.setAdapter(adapter);
        requester = new AsyncHttpClient();
        if ((isSingle ? singleCategories.size() : normalCategories.size()) == 0) {
            loadCategories();// 加载分类数据
        }
        // initialPosition comes from cate_position; the selection is posted with a 10 ms delay so
        // it is applied after this method has returned and the adapter is set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gridView.setSelection(initialPosition);
            }
        }, 10);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                // Keeps firstVisibleItem current so onClick can hand the grid's scroll position to
                // openCategory.
                firstVisibleItem = first;
            }
        });
        return rootView;
    }

    /**
     * Starts a load only when the current mode's map is still empty and no load is running, so an
     * earlier load that left the map empty can be retried without stacking requests.
     */
    public void reloadIfEmpty() {
        boolean reload = true;
        if (isSingle) {
            reload = singleCategories.size() == 0;
        } else {
            reload = normalCategories.size() == 0;
        }
        if (reload && !isLoading.get()) {
            loadCategories();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // Both maps go back to the activity whatever the mode, together with the drawable cache,
        // so onCreate can pick them up for the next view; removeAllViewsInLayout detaches the cell
        // views without requesting a layout pass.
        super.onDestroyView();
        activity.setPictureMap(true, singleCategories);
        activity.setPictureMap(false, normalCategories);
        activity.setDrawableCache(bitmapCache);
        if (gridView != null) {
            gridView.removeAllViewsInLayout();
        }
    }

    /**
     * Each pair of consecutive positions forms one row and holds three categories: one in a
     * single-tile cell and two in a double-tile cell. The 20 cells therefore show 30 categories.
     * getItem and getItemId return placeholders; binding reads the maps through getCategory.
     */
    class CategoryAdapter extends BaseAdapter {
        public CategoryAdapter() {
        }

        @Override
        public int getCount() {
            return 20;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.category_item_two, null);
                holder.leftItem = convertView.findViewById(R.id.category_item_1);
                holder.rightItem = convertView.findViewById(R.id.category_item_2);
                holder.leftImage = (ImageView) convertView.findViewById(R.id.img_1);
                holder.rightImage = (ImageView) convertView.findViewById(R.id.img_2);
                holder.leftText = (TextView) convertView.findViewById(R.id.text_1);
                holder.rightText = (TextView) convertView.findViewById(R.id.text_2);
                holder.centerLine = convertView.findViewById(R.id.center_line);
                // The fragment handles clicks, while touchListener shows the pressed overlay and
                // fires the click itself.
                holder.leftItem.setOnClickListener(CategoryFragment.this);
                holder.rightItem.setOnClickListener(CategoryFragment.this);
                holder.leftItem.setOnTouchListener(touchListener);
                holder.rightItem.setOnTouchListener(touchListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every cell is a square of itemSize pixels, whether it holds one tile or two.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            convertView.setLayoutParams(layoutParams);
            // Even rows put the single tile at the even position, and odd rows put it at the odd
            // position, the same rule mapPosition follows.
            int rowIndex = position / 2;
            // dop is the 1-based display index of the cell's only tile or its left tile; position
            // 3 is row 1, odd column, so dop is 6.
            int dop = mapPosition(position, 0);
            if (rowIndex % 2 == 0) {
                // 偶数行
                if (position % 2 == 0) {
                    // 偶数列
                    holder.rightItem.setVisibility(View.GONE);
                    // In a single-tile cell the right tile and divider are hidden, and only dop is
                    // shown.
                    holder.centerLine.setVisibility(View.GONE);
                    ItemRecord leftCategory = getCategory(categoryOrder[dop - 1]);
                    // tag_1 carries the display index that onClick parses; tag_2 carries the grid
                    // position.
                    holder.leftItem.setTag(R.id.tag_1, String.valueOf(dop));
                    holder.leftItem.setTag(R.id.tag_2, String.valueOf(position));
                    // Without a record the title is still set, but the image view keeps whatever
                    // it showed before.
                    if (leftCategory == null) {
                        // 没有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                    } else {
                        // 有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                        // The image view's tag is set to the cover URL, and imageLoadListener
                        // reads it back as the drawable cache key.
                        holder.leftImage.setTag(leftCategory.value);
                        // A cached drawable is used only if it is present, not null and its bitmap
                        // is not recycled; otherwise the cover is requested again.
                        if (bitmapCache.containsKey(leftCategory.value) && bitmapCache.get(leftCategory.value) != null
                                && !bitmapCache.get(leftCategory.value).getBitmap().isRecycled()) {
                            // The holder's previous request is cancelled in both branches, so a
                            // load started for this view's earlier position cannot land on the new
                            // tile.
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            holder.leftImage.setImageDrawable(bitmapCache.get(leftCategory.value));
                        } else {
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.leftImage, R.color.thumb_loading, R.color.thumb_loading, false, imageLoadListener);
                            // A single tile requests a square image of itemSize by itemSize.
                            holder.imageRequest = imageLoader.get(holder.leftImage, leftCategory.value, listener, itemSize, itemSize);
                        }
                    }
                } else {
                    // 奇数列
                    holder.rightItem.setVisibility(View.VISIBLE);
                    // In a double-tile cell in an even row, both tiles and the divider are shown
                    // for display indices dop and dop + 1; position 1 gives dop 2, so the tiles
                    // show indices 2 and 3.
                    holder.centerLine.setVisibility(View.VISIBLE);
                    ItemRecord leftCategory = getCategory(categoryOrder[dop - 1]);
                    // dop + 1 - 1 is the zero-based index of the right tile, whose display index
                    // is dop + 1.
                    ItemRecord rightCategory = getCategory(categoryOrder[dop + 1 - 1]);
                    holder.leftItem.setTag(R.id.tag_1, String.valueOf(dop));
                    holder.rightItem.setTag(R.id.tag_1, String.valueOf(dop + 1));
                    holder.leftItem.setTag(R.id.tag_2, String.valueOf(position));
                    holder.rightItem.setTag(R.id.tag_2, String.valueOf(position));
                    // Images are bound only when both records exist; if either is missing, only
                    // the two titles are set.
                    if (leftCategory == null || rightCategory == null) {
                        // 没有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                        holder.rightText.setText(categoryTitles[dop + 1 - 1]);
                    } else {
                        // 有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                        holder.rightText.setText(categoryTitles[dop + 1 - 1]);
                        holder.leftImage.setTag(leftCategory.value);
                        if (bitmapCache.containsKey(leftCategory.value) && bitmapCache.get(leftCategory.value) != null
                                && !bitmapCache.get(leftCategory.value).getBitmap().isRecycled()) {
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            holder.leftImage.setImageDrawable(bitmapCache.get(leftCategory.value));
                        } else {
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.leftImage, R.color.thumb_loading, R.color.thumb_loading, false, imageLoadListener);
                            // Each tile of a double cell requests an image of itemSize wide by
                            // half of itemSize high, e.g. 300 by 150 when itemSize is 300.
                            holder.imageRequest = imageLoader.get(holder.leftImage, leftCategory.value, listener, itemSize, itemSize/2);
                        }
                        // The right image tracks its load in secondImageRequest so it is cancelled
                        // separately from the left one.
                        holder.rightImage.setTag(rightCategory.value);
                        if (bitmapCache.containsKey(rightCategory.value) && bitmapCache.get(rightCategory.value) != null
                                && !bitmapCache.get(rightCategory.value).getBitmap().isRecycled()) {
                            if (holder.secondImageRequest != null) {
                                holder.secondImageRequest.cancelRequest();
                            }
                            holder.rightImage.setImageDrawable(bitmapCache.get(rightCategory.value));
                        } else {
                            if (holder.secondImageRequest != null) {
                                holder.secondImageRequest.cancelRequest();
                            }
                            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.rightImage, R.color.thumb_loading, R.color.thumb_loading, false, imageLoadListener);
                            holder.secondImageRequest = imageLoader.get(holder.rightImage, rightCategory.value, listener, itemSize, itemSize/2);
                        }
                    }
                }
            } else {
                // 奇数行
                if (position % 2 == 0) {
                    // 偶数列
                    holder.rightItem.setVisibility(View.VISIBLE);
                    // Odd rows put the double cell first, bound the same way; position 2 gives dop
                    // 4, so the tiles show indices 4 and 5.
                    holder.centerLine.setVisibility(View.VISIBLE);
                    ItemRecord leftCategory = getCategory(categoryOrder[dop - 1]);
                    ItemRecord rightCategory = getCategory(categoryOrder[dop + 1 - 1]);
                    holder.leftItem.setTag(R.id.tag_1, String.valueOf(dop));
                    holder.rightItem.setTag(R.id.tag_1, String.valueOf(dop + 1));
                    holder.leftItem.setTag(R.id.tag_2, String.valueOf(position));
                    holder.rightItem.setTag(R.id.tag_2, String.valueOf(position));
                    if (leftCategory == null || rightCategory == null) {
                        // 没有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                        holder.rightText.setText(categoryTitles[dop + 1 - 1]);
                    } else {
                        // 有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                        holder.rightText.setText(categoryTitles[dop + 1 - 1]);
                        holder.leftImage.setTag(leftCategory.value);
                        if (bitmapCache.containsKey(leftCategory.value) && bitmapCache.get(leftCategory.value) != null
                                && !bitmapCache.get(leftCategory.value).getBitmap().isRecycled()) {
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            holder.leftImage.setImageDrawable(bitmapCache.get(leftCategory.value));
                        } else {
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.leftImage, R.color.thumb_loading, R.color.thumb_loading, false, imageLoadListener);
                            holder.imageRequest = imageLoader.get(holder.leftImage, leftCategory.value, listener, itemSize, itemSize/2);
                        }
                        holder.rightImage.setTag(rightCategory.value);
                        if (bitmapCache.containsKey(rightCategory.value) && bitmapCache.get(rightCategory.value) != null
                                && !bitmapCache.get(rightCategory.value).getBitmap().isRecycled()) {
                            if (holder.secondImageRequest != null) {
                                holder.secondImageRequest.cancelRequest();
                            }
                            holder.rightImage.setImageDrawable(bitmapCache.get(rightCategory.value));
                        } else {
                            if (holder.secondImageRequest != null) {
                                holder.secondImageRequest.cancelRequest();
                            }
                            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.rightImage, R.color.thumb_loading, R.color.thumb_loading, false, imageLoadListener);
                            holder.secondImageRequest = imageLoader.get(holder.rightImage, rightCategory.value, listener, itemSize, itemSize/2);
                        }
                    }
                } else {
                    // 奇数列
                    holder.rightItem.setVisibility(View.GONE);
                    // The single tile ends an odd row; position 3 shows display index 6.
                    holder.centerLine.setVisibility(View.GONE);
                    holder.leftItem.setTag(R.id.tag_1, String.valueOf(dop));
                    holder.leftItem.setTag(R.id.tag_2, String.valueOf(position));
                    ItemRecord leftCategory = getCategory(categoryOrder[dop - 1]);
                    if (leftCategory == null) {
                        // 没有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                    } else {
                        // 有数据
                        holder.leftText.setText(categoryTitles[dop - 1]);
                        holder.leftImage.setTag(leftCategory.value);
                        if (bitmapCache.containsKey(leftCategory.value) && bitmapCache.get(leftCategory.value) != null
                                && !bitmapCache.get(leftCategory.value).getBitmap().isRecycled()) {
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            holder.leftImage.setImageDrawable(bitmapCache.get(leftCategory.value));
                        } else {
                            if (holder.imageRequest != null) {
                                holder.imageRequest.cancelRequest();
                            }
                            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.leftImage, R.color.thumb_loading, R.color.thumb_loading, false, imageLoadListener);
                            holder.imageRequest = imageLoader.get(holder.leftImage, leftCategory.value, listener, itemSize, itemSize);
                        }
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Created when the fragment is constructed and used only to post the delayed setSelection.
     */
    Handler handler = new Handler();

    /**
     * 位置映射
     * <p/>
     * 每两个网格位置为一行：偶数行依次为单条目、双条目，奇数行依次为双条目、单条目。
     * 返回该位置（双条目时为左侧条目）在分类标题数组中从1开始的序号。
     *
     * @param position 位置索引
     * @param tag      双条目位置附加的偏移
     * @return 从1开始的分类序号
     */
    private int mapPosition(int position, int tag) {
        // Positions 0 to 3 give 1, 2, 4 and 6, and positions 4 to 7 give 7, 8, 10 and 12. Each row
        // covers three indices, so position 19 gives 30.
        int row = position / 2;
        int result = 0;
        // 偶数行
        if (row % 2 == 0) {
            // 偶数列
            if (position % 2 == 0) {
                result = row * 3 + 1;
            } else {
                // For an even-row double cell, (row + 1) * 3 - 1 skips the single tile before it,
                // so row 0 gives 2; tag is added only for double cells, and getView passes 0.
                row++;
                result = row * 3 - 1 + tag;
            }
        } else {
            if (position % 2 == 0) {
                // An odd-row double cell comes first in its row: (row + 1) * 3 - 2, so row 1 gives
                // 4.
                row++;
                result = row * 3 - 2 + tag;
            } else {
                row++;
                // An odd-row single cell comes last: (row + 1) * 3, so row 1 gives 6.
                result = row * 3;
            }
        }
        return result;
    }

    /**
     * Stores a delivered drawable in bitmapCache under the image view's tag, which getView sets to
     * the cover URL before each request; a drawable delivered with isRotated true is not cached.
     */
    ImageLoader.ImageSetListener imageLoadListener = new ImageLoader.ImageSetListener() {
        @Override
        public void onImageSet(boolean isRotated, ImageView view, BitmapDrawable bitmap) {
            if (!isRotated) {
                bitmapCache.put(view.getTag().toString(), bitmap);
            }
        }
    };

    /**
     * Stored as the cell view's tag so a recycled view keeps its child references and its pending
     * loads.
     */
    static class ViewHolder {
        ImageView leftImage;
        ImageView rightImage;
        TextView leftText;
        TextView rightText;
        View leftItem;
        View rightItem;
        View centerLine;
        /**
         * Pending load for leftImage, kept so a reused view can cancel it before binding again.
         */
        ImageLoader.ImageContainer imageRequest;
        ImageLoader.ImageContainer secondImageRequest;
    }

    /**
     * Created in onCreateView and used by loadCategories for the category list request.
     */
    AsyncHttpClient requester;

    /**
     * isSingle picks between the two category list endpoints; the same flag selects
     * WallpaperConfig slot 2 for single and 1 otherwise.
     */
    private String getCategoryUrl() {
        if (isSingle) {
            return "http://api.wallpapers.example/app_wallpaper/wpsort_v.json";
        }
        return "http://api.wallpapers.example/app_wallpaper/wpsort.json";
    }

    /**
     * Returns null until the current mode's map has a record with this sort_id.
     */
    private ItemRecord getCategory(int code) {
        return isSingle ? singleCategories.get(code) : normalCategories.get(code);
    }

    @Override
    public void onClick(View v) {
        try{
            activity.openCategory(categoryTitles[Integer.valueOf(v.getTag(R.id.tag_1).toString()) - 1], categoryOrder[Integer.valueOf(v.getTag(R.id.tag_1).toString()) - 1], firstVisibleItem);
        }catch (Exception e){}

    }

    /**
     * Starts an asynchronous fetch of the category list for the current mode. Records are put into
     * the matching map by sort_id, so a later load replaces earlier records with the same id and
     * keeps the others.
     */
    private void loadCategories() {
        final Bundle extras = new Bundle();
        // The handlers read the mode from extras rather than the field, so the records go to the
        // map for the mode the request was made in.
        extras.putBoolean("single", isSingle);
        isLoading.set(true);
        requestCounter.addAndGet(1);
        requester.get(getCategoryUrl(), new ResponseHandler<Object>(requestCounter.get(), extras) {

            @Override
            public void onFailure(Throwable error, int statusCode, String responseString) {
                super.onFailure(error, statusCode, responseString);
                Bundle extras = getExtras();
                // Without extras the mode is unknown, so only the loading flag is cleared.
                if (extras == null) {
                    isLoading.set(false);
                    return;
                }
                boolean isSingle = extras.getBoolean("single");
                try {

                    String jsonString = WallpaperConfig.getCategoryJson(activity,
                            isSingle ? 2 : 1);
                    if (jsonString != null) {
                        JSONArray array = new JSONArray(jsonString);
                        int length = array.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject obj = array.getJSONObject(index);
                            ItemRecord record = new ItemRecord();
                            record.index = obj.getInt("sort_id");
                            record.label = obj.getString("sort_name");
                            record.value = obj.getString("cover_pic1_url");
                            if (isSingle) {
                                singleCategories.put(record.index, record);
                            } else {
                                normalCategories.put(record.index, record);
                            }
                        }
                        // Only the newest request refreshes the grid; an older response still
                        // fills the map.
                        if (getCode() == requestCounter.get())
                            adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // 缓存数据无法解析时忽略
                }
                // Runs even when the stored JSON is absent or fails to parse partway, and records
                // parsed before a parse error stay in the map.
                if (getCode() == requestCounter.get())
                    adapter.notifyDataSetChanged();
                isLoading.set(false);
            }

            @Override
            public void onSuccess(Object content) {
                Bundle extras = getExtras();
                // A null body or missing extras leaves the maps untouched and only clears the
                // loading flag.
                if (content != null && extras != null) {
                    String jsonString = content.toString();
                    boolean isSingle = extras.getBoolean("single");
                    try {
                        JSONArray array = new JSONArray(jsonString);
                        int length = array.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject obj = array.getJSONObject(index);
                            // Null array entries are skipped.
                            if (obj != null) {
                                ItemRecord record = new ItemRecord();
                                record.index = obj.getInt("sort_id");
                                record.label = obj.getString("sort_name");
                                record.value = obj.getString("cover_pic1_url");
                                if (isSingle) {
                                    singleCategories.put(record.index, record);
                                } else {
                                    normalCategories.put(record.index, record);
                                }
                            }
                        }
                        // Only a body that parsed whole is saved as the fallback cache.
                        WallpaperConfig.setCategoryJson(activity, isSingle ? 2 : 1, jsonString);

                        if (getCode() == requestCounter.get())
                            adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // On a parse error the records read before it stay in the map, the body is
                        // not stored and the adapter is not refreshed.
                        e.printStackTrace();

                    }
                    isLoading.set(false);
                    // super.onSuccess runs only on this branch, after the loading flag is cleared.
                    super.onSuccess(content);
                } else {
                    isLoading.set(false);
                }
            }
        });
    }

    /**
     * One listener is shared by every tile; it shows a pressed overlay on touch down, hides it on
     * up or cancel, and fires the click itself on up.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Id of the overlay chosen on the last ACTION_DOWN; because the listener is shared, UP and
        // CANCEL hide the overlay from the most recent DOWN on any tile.
        int iv;
        float x;
        float y;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = false;
            try {
                int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                        getActivity().getResources().getDisplayMetrics());
                int actionBarHeight = ((MainActivity) getActivity()).getSupportActionBar().getHeight();
                x = motionEvent.getRawX();
                y = motionEvent.getRawY() - heightPx - actionBarHeight;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The left tile, category_item_1, uses category_selector_1, and any other
                        // view uses category_selector_2.
                        iv = view.getId() == R.id.category_item_1 ? R.id.category_selector_1 : R.id.category_selector_2;
                        if (view.findViewById(iv) != null) {
                            view.findViewById(iv).setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (view.findViewById(iv) != null) {
                            view.findViewById(iv).setVisibility(View.GONE);
                        }
                        // Returning true keeps the view's own touch handling from running, so the
                        // click is fired here on every ACTION_UP, including one that ends outside
                        // the tile.
                        view.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (view.findViewById(iv) != null) {
                            view.findViewById(iv).setVisibility(View.GONE);
                        }
                        break;
                }
                result = true;
            } catch (Exception e) {
            }
            // When an exception is thrown, for example when getActivity returns null after detach,
            // result stays false, and the event falls through to the view's own handling.
            return result;
        }
    };

    @Override
    public void clearFilters(FragmentTransaction transaction) {
        gridView.removeAllViewsInLayout();
        bitmapCache.clear();

    }
}
