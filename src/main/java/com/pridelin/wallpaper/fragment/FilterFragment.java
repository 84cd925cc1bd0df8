/*
 * Displays one grid of wallpaper thumbnails, either a sorted category listing or a keyword search,
 * and pages through results in blocks of 120. onCreate reads the page type, column mode, category
 * and keyword from the arguments and fixes the sort type and item size; onCreateView wires the
 * grid, adapter, touch and click listeners and the reload button. requestPage tags each request
 * with a new id from requestId and runs a SearchTask on a new thread. Its callback drops any reply
 * whose id is not the latest, and otherwise posts list changes and a status message to the
 * UI-thread handler. The loading, pageLoaded and reachedEnd flags together decide when scrolling,
 * the reload button or loadIfEmpty starts another request.
 */
package com.pridelin.wallpaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pridelin.wallpaper.AboutActivity;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.SettingActivity;
import com.pridelin.wallpaper.ThumbGridAdapter;
import com.pridelin.wallpaper.ImageSource;
import com.pridelin.wallpaper.http.SearchTask;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomEdgeEffectGridView;
import com.pridelin.wtwallpaper.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @file FilterFragment.java
 * @brief 过滤类Fragment
 */
public class FilterFragment extends Fragment implements AbsListView.OnScrollListener, MainActivity.BackHandler, RefreshListener, ImageSource {

    /*********************** 外部传进来变量 ***********************/
    // 关键字
    private String keyword = null;
    // 页面类型：最新(0)，热门(1) , 潮流(2)
    private int pageType = 0;
    // 是否为关键字搜索
    private boolean hasKeyword = false;
    // 分类
    private int category = 0;
    /*********************** 外部传进来变量 ***********************/


    private String sortType;

    /**
     * Pixel size of one thumbnail and the grid gaps, chosen in onCreate from the single or rolling
     * dimensions and passed to the adapter and grid in onCreateView.
     */
    private int itemWidth;
    private int itemHeight;
    private int horizontalSpacing;
    private int verticalSpacing;

    private MainActivity activity;
    private Fragment rootFragment;
    private View rootView;
    private CustomEdgeEffectGridView gridView;
    private View reloadLayer;

    private View progressLayer;
    private TextView emptyText;

    private ThumbGridAdapter adapter;
    private ArrayList<WallpaperItem> items;

    // 是否单列
    private boolean isSingle = false;

    /**
     * isSingle gives 3 columns and the single item size; otherwise 2 columns and the rolling size.
     */
    private int columns = 3;

    // 加载出错但已收到部分数据，需要重新加载
    private boolean pageLoaded = false;
    // 是否已经全部加载完毕
    private boolean reachedEnd = false;
    /**
     * True from requestPage until the handler processes message 1 or 2; scrolling, clicks and
     * loadIfEmpty all check it before acting.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Incremented once per request; a callback whose id differs from the current value belongs to
     * an older request and is discarded.
     */
    private AtomicInteger requestId = new AtomicInteger(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();

        // The "page", "is_single" and "category" values fall back to 0 or false if absent, and a
        // missing "keyword" leaves hasKeyword false.
        Bundle args = getArguments();
        pageType = args.getInt("page");
        isSingle = args.getBoolean("is_single");
        category = args.getInt("category");
        keyword = args.getString("keyword");

        if (keyword != null) {// 有关键字
            hasKeyword = true;
        } else {
            hasKeyword = false;
        }

        // Must follow the hasKeyword assignment, because getSortType forces "commend" whenever a
        // keyword is present.
        sortType = getSortType(pageType);

        if (isSingle) {
            columns = 3;
            itemWidth = WallpaperConfig.getSingleItemWidth(activity);
            itemHeight = WallpaperConfig.getSingleItemHeight(activity);
            horizontalSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
            verticalSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
        } else {
            columns = 2;
            itemWidth = WallpaperConfig.getRollingItemWidth(activity);
            itemHeight = WallpaperConfig.getRollingItemHeight(activity);
            horizontalSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
            verticalSpacing = activity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
        }

        items = new ArrayList<WallpaperItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.base_thumb_layout, null);

        gridView = (CustomEdgeEffectGridView) rootView.findViewById(R.id.grid_thumb);
        // Reset on every new view so callbacks from requests started after the view is rebuilt are
        // processed again.
        destroyed = false;

        reloadLayer = rootView.findViewById(R.id.reload_layer);
        progressLayer = rootView.findViewById(R.id.pro_layer);
        emptyText = (TextView) rootView.findViewById(R.id.txt_empty);

        adapter = new ThumbGridAdapter(this);
        // Column count, item size and padding are applied before the adapter is attached so the
        // first layout already uses them.
        gridView.setNumColumns(columns);

        adapter.setItemSize(itemWidth, itemHeight);
        adapter.setSingleSpacing(isSingle);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setPadding(horizontalSpacing, 0, horizontalSpacing, 0);

        adapter.setClickListener(clickListener);
        adapter.setTouchListener(touchListener);

        gridView.setOnScrollListener(this);
        gridView.setAdapter(adapter);

        reloadLayer.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With items present and no partial page pending, a retry continues from the
                    // next page; with an empty list, or a partial page received after an error, it
                    // restarts from page 1.
                    if (getCount() > 0 && !pageLoaded) {
                        loadNextPage();
                    } else {
                        reloadFirstPage();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Only page type 0 loads on view creation; the other page types wait for loadIfEmpty to be
        // called.
        if (pageType == 0) {
            loadIfEmpty();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Without a keyword the fragment handles no menu items and returns false at once.
        if (!hasKeyword) {
            return ret;
        }

        switch (item.getItemId()) {
            case android.R.id.home://返回上一级fragment
                // A keyword search is shown in place of rootFragment, so Home switches back to it.
                activity.getNavigationFragment().switchFragment(this, rootFragment);
                break;
            case R.id.action_settings:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.action_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
        }

        ret = super.onOptionsItemSelected(item);
        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Marks the fragment destroyed so late network callbacks do nothing, and empties the list
        // so loadIfEmpty refetches from page 1 if the view is recreated.
        if (adapter != null) {
            adapter.recycle();
        }

        destroyed = true;
        items.clear();
        gridView.removeAllViewsInLayout();
    }

    // 通知父Fragment加载状态
    private void setParentLoading(boolean loading) {
        // Only a parent fragment implementing LoadingListener is told; any other parent is
        // ignored.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LoadingListener) {
            ((LoadingListener) parentFragment).updateLoading(loading);
        }
    }

    /**
     * 首次加载数据
     */
    public void loadIfEmpty() {
        // Reloads when nothing is shown and no request runs, or when an error left a partial page
        // and no request runs.
        if ((getCount() == 0 && !loading.get()) || (pageLoaded && !loading.get())) {
            reloadFirstPage();
        }
    }

    /**
     * 设置搜索关键字
     */
    public void setKeyword(String keyword) {
        // Reloads when the keyword changes, or when the same keyword is set again while the list
        // is empty and idle.
        if (!this.keyword.equals(keyword) || (items.size() == 0 && !loading.get())) {
            this.keyword = keyword;
            reloadFirstPage();
        }
    }

    /**
     * 加载第一页
     */
    private void reloadFirstPage() {
        // Clearing both flags first lets scrolling paging resume after page 1 arrives.
        reachedEnd = false;
        pageLoaded = false;

        try {
            requestPage(1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        int sum = getCount(); // 已加载的数目
        int pageFirst = 1; // 第一页
        // Ceiling division by the page size of 120 plus one, for example 120 loaded items gives
        // (239 / 120) + 1 = 2 and 240 gives (359 / 120) + 1 = 3.
        int nextPage = (sum + 120 - 1) / 120 + pageFirst; // 下一页
        try {
            requestPage(nextPage);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取排序类别
     *
     * @param pageType 页面类型
     */
    private String getSortType(int pageType) {
        // Maps page type 0, 1 and 2 to "new", "hot" and "commend" and any other value to "-"; a
        // keyword search always uses "commend".
        String sortType = "";
        // 关键字搜索默认为潮流排序
        if (hasKeyword) {
            sortType = "commend";
        } else {
            switch (pageType) {
                case 0:// 最新
                    sortType = "new";
                    break;
                case 1:// 热门
                    sortType = "hot";
                    break;
                case 2:// 潮流
                    sortType = "commend";
                    break;
                default:
                    sortType = "-";
                    break;
            }
        }

        return sortType;
    }

    /**
     * 请求
     *
     * @param page 页码
     * @throws UnsupportedEncodingException
     */
    private void requestPage(final int page) throws UnsupportedEncodingException {
        // addAndGet makes this id the newest, so replies to any earlier request are dropped once
        // they arrive.
        final int id = requestId.addAndGet(1);

        SearchTask searchTask = new SearchTask(activity,
                id,
                2,
                page,
                keyword,
                2,
                buildRequestUrl(page),
                null,
                sortType,
                loadCallback);

        // Loading state is set before the thread starts so the callback's reset cannot run before
        // it.
        loading.set(true);
        setParentLoading(true);
        // The full-screen progress layer appears only for an empty list; when appending pages the
        // existing grid stays visible.
        if (getCount() == 0) {
            progressLayer.setVisibility(View.VISIBLE);
        }
        emptyText.setVisibility(View.GONE);

        // The search runs off the UI thread, and its callback reaches the views only through
        // handler.
        new Thread(searchTask).start();
    }

    /**
     * 拼接请求地址
     *
     * @throws UnsupportedEncodingException
     */
    private String buildRequestUrl(int page) throws UnsupportedEncodingException {
        String url = "";

        // Without a keyword the URL is a path, for example sort "new" on a 720x1280 screen in
        // two-column mode, category 0, page 1 gives .../android/new/pic/1440x1280/0/1.json.
        if (keyword == null) {
            url = "http://json.wallpaper.example/android/" + sortType + "/pic/";

            int width = WallpaperConfig.getScreenWidth(getActivity());
            int height = WallpaperConfig.getScreenHeight(getActivity());

            if (!isSingle) {
                // In two-column mode the requested width is twice the screen width; in single mode
                // it is the screen width.
                width = (width) * 2;
                url += width + "x" + height + "/";
            } else {
                width = (width) * 1;
                url += width + "x" + height + "/";
            }

            url += category + "/" + page + ".json";
        } else {
            url = "http://json.wallpaper.example/android.asp";

            int style = 1;

            // Keyword searches encode the sort as style 1 for "new", 2 for "hot", 3 for "commend",
            // and 1 for anything else.
            if (!"new".equals(sortType)) {
                if ("hot".equals(sortType)) {
                    style = 2;
                } else if ("commend".equals(sortType)) {
                    style = 3;
                }
            }

            int width = WallpaperConfig.getScreenWidth(getActivity());
            int height = WallpaperConfig.getScreenHeight(getActivity());

            if (!isSingle) {
                width = (width) * 2;
                url += "?width=" + width + "&height=" + height;
            } else {
                width = (width) * 1;
                url += "?width=" + width + "&height=" + height;
            }

            // The keyword is UTF-8 URL-encoded, which is the source of the
            // UnsupportedEncodingException the callers catch.
            url += "&keyword=" + URLEncoder.encode(keyword, "utf-8") + "&sort=" + 0 + "&style=" + style + "&page=" + page;
        }

        return url;
    }

    View.OnTouchListener touchListener = new TouchListener();

    /**
     * 管理选中状态以及记录触摸位置
     */
    class TouchListener implements View.OnTouchListener {
        Rect hitRect = new Rect();
        float downY;
        float downX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            try {
                // The raw touch Y is shifted up by 30dp converted to pixels plus the action bar
                // height; both coordinates are stored in downX and downY on every event.
                int extras = 30;
                int abHeight = ((MainActivity) getActivity()).getSupportActionBar().getHeight();
                DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
                int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extras, dm);
                downX = event.getRawX();
                downY = event.getRawY() - value - abHeight;

                // The selector overlay shows while a finger is down and is hidden on release or
                // cancel; only a release triggers performClick, which reaches clickListener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (v.findViewById(R.id.imageView_selector) != null) {
                            v.findViewById(R.id.imageView_selector).setVisibility(View.VISIBLE);
                        }
                        v.getHitRect(hitRect);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (v.findViewById(R.id.imageView_selector) != null) {
                            v.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
                        }
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (v.findViewById(R.id.imageView_selector) != null) {
                            v.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
                        }
                        break;
                }
                // Returning true consumes the whole gesture; if anything above throws, false is
                // returned and the event goes to normal handling.
                handled = true;
            } catch (Exception e) {

            }

            return handled;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Clicks are ignored while a request is running, because the list may be about to
                // change.
                if (!loading.get()) {
                    // The item position comes from the view's tag_2; a missing tag throws and the
                    // click is silently dropped.
                    int position = (Integer) v.getTag(R.id.tag_2);

                    ((MainActivity) getActivity()).openWallpapers(sortType, 1, getCount(), position);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Read by the network callbacks on the worker thread to skip all work after onDestroyView.
     */
    boolean destroyed = false;

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the fragment and
     * is the only place the views are updated after a request.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 follows a successful page: it hides the reload and progress layers,
                // clears loading, refreshes the grid, and shows the empty-result text only for an
                // empty list.
                case 1:
                    reloadLayer.setVisibility(View.GONE);
                    setParentLoading(false);
                    progressLayer.setVisibility(View.GONE);
                    loading.set(false);
                    adapter.notifyDataSetChanged();
                    if (items.size() == 0) {
                        emptyText.setText(R.string.search_result_empty);
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                    break;
                // Message 2 follows a failure: the reload layer stays visible, and the no-network
                // text appears only if nothing at all is loaded.
                case 2:
                    reloadLayer.setVisibility(View.VISIBLE);
                    setParentLoading(false);
                    progressLayer.setVisibility(View.GONE);
                    loading.set(false);
                    adapter.notifyDataSetChanged();

                    if (getCount() == 0) {
                        emptyText.setText(R.string.no_network);
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                    break;
                // Message 3 follows a stale reply and only clears the parent's indicator; loading
                // stays set because a newer request is still running.
                case 3:
                    setParentLoading(false);
                    break;
            }
        }
    };

    SearchTask.SearchListener loadCallback = new SearchTask.SearchListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int id, int type, ArrayList<WallpaperItem> items, ArrayList<WallpaperItem> recmdItems,
                              int page, int pageCount) {
            // Inside this callback items is the reply's list parameter; the displayed list is
            // always reached as FilterFragment.this.items.
            if (!destroyed) {
                StorageUtils.isStorageReady();

                // 如果页面id不一样，则需要回滚到之前页面
                if (id != requestId.get()) {
                    // A stale reply's own list is cleared and nothing is added to the display.
                    items.clear();
                    handler.sendEmptyMessage(3);
                    return;
                }

                boolean isSuccess = false;
                pageLoaded = false;
                // Page 1 replaces the displayed list and later pages append to it; pageLoaded is
                // cleared because a full page arrived.
                if (page == 1) {
                    isSuccess = true;
                }

                final boolean clear = isSuccess;
                // The list backs the adapter, so it changes only on the UI thread, before message 1.
                handler.post(new Runnable() { public void run() {
                if (clear) {
                    FilterFragment.this.items.clear();
                }

                FilterFragment.this.items.addAll(items);
                }});
                // A reply with fewer than 120 items is taken as the last page, so onScroll stops
                // requesting more.
                if (items.size() < 120) { // 最后一页，用于提示已经全部加载完了。
                    FilterFragment.this.reachedEnd = true;
                }

                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onError(int id, int type, ArrayList<WallpaperItem> items, ArrayList<WallpaperItem> recmdItems,
                            int page, int pageCount) {
            if (destroyed) {
                return;
            }
            StorageUtils.isStorageReady();

            // 如果页面id不一样，直接回滚到之前页面
            if (id != requestId.get()) {
                handler.sendEmptyMessage(3);
                return;
            }

            // Items received before an error are still shown, and pageLoaded then makes the reload
            // button and loadIfEmpty restart from page 1 while onScroll pauses paging.
            if (items != null && items.size() > 0) {
                handler.post(new Runnable() { public void run() {
                FilterFragment.this.items.addAll(items);
                }});
                FilterFragment.this.pageLoaded = true;
            }

            // Sent even when no items arrived, so the loading state is always cleared after a
            // failure.
            handler.sendEmptyMessage(2);
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // A next page is requested only when the last row is visible, at least one full page of
        // 120 is loaded, the end has not been reached, no request is running and no partial page
        // is pending.
        int sum = getCount(); // 已加载的数目
        // 加载更多
        if ((firstVisibleItem + visibleItemCount >= totalItemCount) // 加载到底部
                && (sum >= 120)) { // 已经加载的列表条数是否大于单页加载数目
            // 尚未全部加载完毕
            if (!reachedEnd) {
                // 不在加载中
                if (!loading.get()) {
                    // 没有待重新加载的数据
                    if (!pageLoaded) {
                        loadNextPage(); // 加载下一页
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // 点击返回键
    @Override
    public boolean handleBack() {
        boolean ret = false;

        // Returning false without a keyword leaves the back press to the activity; with a keyword
        // the fragment goes back to rootFragment and consumes the press.
        if (!hasKeyword) {
            return ret;
        }
        ret = true;

        activity.getNavigationFragment().switchFragment(this, rootFragment);// 回到上一级fragment
        return ret;
    }

    // 控制重新加载层的显示
    @Override
    public void setRefreshing(boolean val) {
        // True hides the reload layer while a refresh runs, and false shows it again.
        if (val) {
            reloadLayer.setVisibility(View.GONE);
        } else {
            reloadLayer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * The adapter reads its data through these ImageSource methods, so the grid always shows
     * exactly the displayed list.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WallpaperItem getImageInfo(int i) {
        return items.get(i);
    }
}
