/*
 * Shows one grid of local wallpaper thumbnails, laid out in two columns for argument position 0
 * and three columns for any other position. onCreate picks the mode, and onCreateView finds the
 * views and calls setupGrid, which sets the spacing and item size, creates the adapter and warns
 * if storage is not ready. The inner adapter takes its rows from the items list, reuses item views
 * through a holder stored under tag_1, and loads each thumbnail with a Volley ImageLoader built on
 * the activity's request queue and memory cache.
 */
package com.pridelin.wallpaper.fragment;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pridelin.wallpaper.Gallery;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.ThumbImagView;
import com.pridelin.wtwallpaper.R;

import java.util.ArrayList;

/**
 * @file GalleryChildFragment.java
 * @brief 本地图库ChildFragment
 */
public class GalleryChildFragment extends Fragment {
    // 图像宽度
    private int itemWidth;
    // 图像高度
    private int itemHeight;

    // 是否是单列
    private boolean singleMode = false;

    // 内容解析器
    private ContentResolver contentResolver;

    // 图片数据源
    private ArrayList<WallpaperItem> items = new ArrayList<WallpaperItem>();

    // 适配器
    private LocalGalleryAdapter adapter;

    // gridview对象
    private GridView gridView;

    // 主界面对象
    private Gallery activity;

    // 加载进度显示
    private View progressLayer;

    // 文字提示
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Gallery) getActivity();

        Bundle args = getArguments();
        int position = args.getInt("position");
        // Position 0 is the two-column layout and every other position the three-column layout,
        // matching the pages created by GalleryFragment.
        if (position == 0) {
            singleMode = false;
        } else {
            singleMode = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_thumb_layout, null);
        gridView = (GridView) view.findViewById(R.id.grid_thumb);

        progressLayer = view.findViewById(R.id.pro_layer);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);

        setupGrid();
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * 初始化gridview
     */
    public void setupGrid() {
        int horizontalSpacing = 0;
        // The same spacing value is used as the gap between columns and as the left and right
        // padding, so the outer margins equal the inner gaps.
        if (!singleMode) { // 双列
            gridView.setNumColumns(2);
            horizontalSpacing = getActivity().getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
            gridView.setHorizontalSpacing(horizontalSpacing);
            gridView.setPadding(horizontalSpacing, 0, horizontalSpacing, 0);

            itemWidth = WallpaperConfig.getRollingItemWidth(getActivity());
            itemHeight = WallpaperConfig.getRollingItemHeight(getActivity());
        } else {
            gridView.setNumColumns(3);
            horizontalSpacing = getActivity().getResources().getDimensionPixelOffset(R.dimen.single_spacing);
            gridView.setHorizontalSpacing(horizontalSpacing);
            gridView.setPadding(horizontalSpacing, 0, horizontalSpacing, 0);

            itemWidth = WallpaperConfig.getSingleItemWidth(getActivity());
            itemHeight = WallpaperConfig.getSingleItemHeight(getActivity());
        }

        // 设置contentResolver
        contentResolver = activity.getContentResolver();

        // 设置adapter
        adapter = new LocalGalleryAdapter();
        gridView.setAdapter(adapter);

        // The grid is set up even when storage is not ready; the user only gets a short toast.
        if (!StorageUtils.isStorageReady()) {
            Toast.makeText(activity, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 本地相册adapter
     */
    class LocalGalleryAdapter extends BaseAdapter {
        private RequestQueue requestQueue;
        private ImageLoader imageLoader;
        /**
         * Collects each distinct item view the adapter returns; contains keeps it free of
         * duplicates.
         */
        private ArrayList<View> itemViews = new ArrayList<View>();

        public LocalGalleryAdapter() {
            requestQueue = activity.getRequestQueue();
            imageLoader = new ImageLoader(requestQueue, activity.getMemoryCache(), activity.getResources());
        }

        @Override
        public int getCount() {
            return items.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            WallPaperBaseFragment.ThumbViewHolder holder = null;
            RelativeLayout.LayoutParams params = null;
            View view = null;

            // A new view gets fresh layout params and a holder stored under tag_1; a reused view
            // takes its holder from that tag and reuses the image's existing params.
            if (convertView == null) {
                params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                holder = new WallPaperBaseFragment.ThumbViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.local_gallary_item, null);
                holder.thumbLy = (RelativeLayout) view.findViewById(R.id.local_relativelayout);
                holder.thumbImg = (ThumbImagView) view.findViewById(R.id.imageView_thumb);
                holder.thumbFlag = (ImageView) view.findViewById(R.id.imageView_flag);
                view.setTag(R.id.tag_1, holder);
            } else {
                view = convertView;
                holder = (WallPaperBaseFragment.ThumbViewHolder) view.getTag();
                holder = (WallPaperBaseFragment.ThumbViewHolder) view.getTag(R.id.tag_1);
                params = (RelativeLayout.LayoutParams) holder.thumbImg.getLayoutParams();
            }

            if (!itemViews.contains(view)) {
                itemViews.add(view);
            }

            // tag_2 holds the current position and is rewritten on every bind because reused views
            // move between positions.
            view.setTag(R.id.tag_2, position);

            // Size is reapplied on each bind so a reused view always matches the current itemWidth
            // and itemHeight.
            params.width = itemWidth;
            params.height = itemHeight;
            holder.thumbImg.setLayoutParams(params);

            // Vertical spacing is applied as top padding on the item layout, with the rolling size
            // in two-column mode and the single size otherwise.
            if (!singleMode) { // 双列
                int verticalSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
                holder.thumbLy.setPadding(0, verticalSpacing, 0, 0);
            } else {
                int verticalSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
                holder.thumbLy.setPadding(0, verticalSpacing, 0, 0);
            }

            // For a position beyond the list or a null item, the view is returned with size and
            // padding only, without flag or image.
            if (items.size() > position) {
                WallpaperItem item = items.get(position);
                if (item == null) {
                    return view;
                }

                // Downloaded items show the selected-flag overlay; the flag is hidden explicitly
                // otherwise so reused views do not keep it.
                if (item.downloaded) {
                    holder.thumbFlag.setVisibility(View.VISIBLE);
                    holder.thumbFlag.setImageResource(R.drawable.bg_pics_selected);
                } else {
                    holder.thumbFlag.setVisibility(View.GONE);
                }

                holder.thumbImg.setTag(item.url);

                // The thumb_loading color is passed for both resource arguments of the listener.
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.thumbImg,
                        R.color.thumb_loading,
                        R.color.thumb_loading,
                        true,
                        null);

                // The URL was also set as the image's tag, and the thumbnail is requested at the
                // item size; the returned request is kept in the holder.
                holder.thumbTask = imageLoader.get(holder.thumbImg,
                        item.url,
                        listener,
                        itemWidth,
                        itemHeight);
            }
            return view;
        }
    }
}
