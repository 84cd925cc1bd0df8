/*
 * Shows a scrolling list of downloadable apps fetched page by page as JSON, with live download
 * progress on each row. The "page" argument picks one of two URL templates and one of two sets of
 * WallpaperConfig cache slots. loadPage requests page currentPage + 1. A success is parsed by
 * TopicJsonParser, saved to WallpaperConfig along with the page count, and appended to items. A
 * failure rebuilds items from those saved pages and shows the reload layer. A broadcast receiver,
 * registered in onCreate and removed in onDestroy, passes download events to progressMap and to
 * the adapter, which finds rows by apk address among every row view it has inflated.
 */
package com.pridelin.wallpaper.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.downloadapk.api.DownloadExtras;
import com.pridelin.wallpaper.downloadapk.api.DownloadUtils;
import com.pridelin.wallpaper.downloadapk.api.MyApplication;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.http.AsyncHttpClient;
import com.pridelin.wallpaper.http.ResponseHandler;
import com.pridelin.wallpaper.provider.DownLoadProvider;
import com.pridelin.wallpaper.util.DownloadInfo;
import com.pridelin.wallpaper.util.TopicJsonParser;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.view.CustomEdgeEffectListView;
import com.pridelin.wtwallpaper.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Acts as the list's scroll listener so reaching the end loads the next page, and as a
 * RefreshListener so a parent can show or hide the reload layer.
 */
public class RecomFragment2 extends Fragment implements OnScrollListener, RefreshListener {

	private CustomEdgeEffectListView listView;
	private TextView emptyText;
	private View reloadLayer;
	private View progressLayer;
	private MainActivity activity;
	private RecomAdapter adapter;
	private ArrayList<DownloadInfo> items;
	private AsyncHttpClient httpClient;
	/**
	 * 0 selects the pic1 URL, the first cache slot set and an automatic load in onCreateView; any
	 * other value selects pic2 and the second slot set.
	 */
	private int pageType = 0;
	/**
	 * True while items hold cached pages restored after a failed request; it blocks scroll paging
	 * and makes ensureLoaded try the network again.
	 */
	private boolean usingCache = false;

	/**
	 * Incremented before each request and handed to the ResponseHandler as its code; onSuccess
	 * applies a response only if that code still matches, so with page 2 sent as id 4 and a reload
	 * sent as id 5, id 4's late answer is dropped.
	 */
	private AtomicInteger requestId = new AtomicInteger(0);
	/**
	 * Set when a request is sent and cleared in both callbacks, so scrolling and ensureLoaded
	 * never start a second request meanwhile.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * Total pages reported by the server; together with currentPage it is 0 before the first
	 * response, which makes page 1 the first request.
	 */
	private int maxPage = 0;
	private int currentPage = 0;
	/**
	 * Maps apk address to its last known progress percentage, stored as text; seeded from the
	 * provider, updated by broadcasts and read by getView to restore a row's bar.
	 */
	private HashMap<String, String> progressMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be MainActivity, because the adapter uses its caches and
		// isInstalledVersion.
		activity = (MainActivity) getActivity();
		Bundle params = getArguments();
		if (params != null) {
			// getInt yields 0 when the key is absent, so a bundle without "page" behaves like the
			// first page type.
			pageType = params.getInt("page");
		}
		items = new ArrayList<DownloadInfo>();
		httpClient = new AsyncHttpClient();
		IntentFilter filter = new IntentFilter();
		filter.addAction("down.serve.doing");
		// Registered for the fragment's lifetime, not the view's, and unregistered in onDestroy.
		activity.registerReceiver(downloadReceiver, filter);
		progressMap = new HashMap<String, String>();
		ContentResolver resolver = activity.getContentResolver();
		// Every provider row is read regardless of state, so rows for downloads started earlier
		// show their progress as soon as they are bound.
		Cursor cursor = resolver.query(DownLoadProvider.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String newAddress = cursor.getString(cursor.getColumnIndex("apk_address"));
				int newProgress = cursor.getInt(cursor.getColumnIndex("apk_progress"));
				progressMap.put(newAddress, "" + newProgress);
			}
			cursor.close();
		}
		handler = new Handler();
		// On any provider change this re-reads in-progress downloads through
		// adapter.refreshProgress; onChange runs on the thread of the Handler created here.
		observer = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				adapter.refreshProgress();
			}
		};
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recom_list, null);
		listView = (CustomEdgeEffectListView) v.findViewById(R.id.recom_list);
		emptyText = (TextView) v.findViewById(R.id.txt_empty);
		reloadLayer = v.findViewById(R.id.reload_layer);
		progressLayer = v.findViewById(R.id.pro_layer);
		adapter = new RecomAdapter();
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		// Reload throws away paging state and starts again from page 1.
		reloadLayer.findViewById(R.id.reload).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetAndLoad();
			}
		});
		if (pageType == 0) {
			// 只有默认的桌面需要加载
			ensureLoaded();
		}
		return v;
	}

	/**
	 * Only a parent fragment implementing LoadingListener is told; any other parent is ignored.
	 */
	private void notifyParentLoading(boolean loading) {
		Fragment parent = getParentFragment();
		if (parent instanceof LoadingListener) {
			((LoadingListener) parent).updateLoading(loading);
		}
	}

	/**
	 * Starts from page 1 when nothing is loaded or the list shows cached data, but never while a
	 * request is in flight; after a failure restored the cache, calling this again retries the
	 * network.
	 */
	public void ensureLoaded() {
		if ((items.size() == 0 && !loading.get()) || (usingCache && !loading.get())) {
			resetAndLoad();
		}
	}

	/**
	 * items are not cleared here; they are replaced when page 1 arrives or when a failure restores
	 * the cache.
	 */
	private void resetAndLoad() {
		maxPage = 0;
		currentPage = 0;
		usingCache = false;
		loadPage();
	}

	private void loadPage() {
		int requestPage = currentPage + 1;
		// With currentPage 2 the placeholder becomes 3, giving ".../pic1/3.json".
		String url = getUrl().replace("[page]", String.valueOf(requestPage));
		requestId.addAndGet(1);
		loading.set(true);
		notifyParentLoading(true);
		// The full-screen spinner appears only for an empty list; later pages load beneath visible
		// rows.
		if (items.size() == 0) {
			progressLayer.setVisibility(View.VISIBLE);
		}
		httpClient.get(url, new ResponseHandler<Object>(requestId.get(), null) {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				try {
					// A null body or a stale id skips straight to finally, which ends the loading
					// state without touching items.
					if (object != null && getCode() == requestId.get()) {
						usingCache = false;
						String json = object.toString();
						ArrayList<DownloadInfo> recomm = new ArrayList<DownloadInfo>();
						// parseTopics fills recomm and returns {total pages, this page's number};
						// the server's page number, not requestPage, becomes currentPage.
						int page[] = TopicJsonParser.parseTopics(json, recomm);
						maxPage = page[0];
						currentPage = page[1];
						// Each page's raw JSON is saved under its page number, which is what
						// onFailure reads back.
						if (pageType == 0) {
							WallpaperConfig.setTotalPage1(activity, maxPage);
							WallpaperConfig.setRecom1Page(activity, currentPage, json);
						} else {
							WallpaperConfig.setTotalPage2(activity, maxPage);
							WallpaperConfig.setRecom2Page(activity, currentPage, json);
						}
						// Page 1 replaces the list, which also discards cached rows after a
						// reload; later pages append.
						if (currentPage == 1) {
							items.clear();
						}
						items.addAll(recomm);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on a JSONException too; since parsing comes before the assignments, a
					// malformed page leaves maxPage and currentPage unchanged.
					loading.set(false);
					notifyParentLoading(false);
					progressLayer.setVisibility(View.GONE);
					reloadLayer.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable error, int statusCode, String content) {
				super.onFailure(error, statusCode, content);
				// The saved page count decides the fallback; 0 means nothing was cached, so items
				// and the reload layer are left as they are.
				int finalPage = 0;
				if (pageType == 0) {
					finalPage = WallpaperConfig.getTotalPage1(activity);
				} else {
					finalPage = WallpaperConfig.getTotalPage2(activity);
				}
				if (finalPage > 0) {
					// currentPage is not touched, and usingCache stops onScroll from paging
					// through cached data.
					usingCache = true;
					maxPage = finalPage;
					ArrayList<DownloadInfo> tempItems = new ArrayList<DownloadInfo>();
					try {
						items.clear();
						// Inclusive range from slot 0, so pages already shown are restored too:
						// with finalPage 3 the cache slots 0, 1, 2 and 3 are read in that
						// order.
						for (int i = 0; i <= finalPage; i++) {
							tempItems.clear();
							String cache = null;
							if (pageType == 0) {
								cache = WallpaperConfig.getRecom1Page(activity, i);
							} else {
								cache = WallpaperConfig.getRecom2Page(activity, i);
							}
							if (cache != null && cache.length() > 0) {
								TopicJsonParser.parseTopics(cache, tempItems);
								items.addAll(tempItems);
							}
						}
					} catch (JSONException e) {
						// an unreadable cached page stops restoring the rest
					}
					adapter.notifyDataSetChanged();
					reloadLayer.setVisibility(View.VISIBLE);
				}
				// Runs whether or not the cache was restored.
				loading.set(false);
				notifyParentLoading(false);
				progressLayer.setVisibility(View.GONE);
			}
		});
	}

	public String getUrl() {
		if (pageType == 0) {
			// "[page]" is the placeholder replaced in loadPage.
			return "http://json.recom.example/json/pic1/[page].json";
		} else {
			return "http://json.recom.example/json/pic2/[page].json";
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Before any response both counters are 0, so an empty list cannot trigger paging here.
		boolean reachEndPage = currentPage >= maxPage;
		boolean loading = RecomFragment2.this.loading.get();
		// For example 14 first visible plus 6 visible reaches 20 total rows, so page currentPage +
		// 1 is requested if more pages remain, nothing is loading and the rows are not cached
		// data.
		if (firstVisibleItem + visibleItemCount >= totalItemCount && !reachEndPage && !loading && !usingCache) {
			loadPage();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Emptying items lets the next onCreateView's ensureLoaded see an empty list and load
		// again.
		items.clear();
		listView.removeAllViewsInLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		activity.unregisterReceiver(downloadReceiver);
	}

	Handler handler;
	ContentObserver observer;

	boolean dirty = false;
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// The action is checked again here, though the filter already admits only this
				// action.
				if (!TextUtils.isEmpty(action) && "down.serve.doing".equals(action)) {
					handleDownloadIntent(intent);
				}
			}
		}
	};

	/**
	 * Type 3 carries a "rate" percentage for one address; 6 and 7 end a download, reset its row's
	 * button and show a success or failure toast; 5 only drops the progress entry and shows a
	 * cancel toast.
	 */
	public void handleDownloadIntent(Intent intent) {
		int type = intent.getIntExtra("type", 0);
		String address = intent.getStringExtra(DownloadExtras.apkUrlKey);
		switch (type) {
		case 3:
			if (address != null) {
				int progress = intent.getIntExtra("rate", 0);
				updateProgress(address, progress);
			}
			break;
		case 6:
			if (address != null && adapter != null) {
				progressMap.remove(address);
				adapter.updateButtonState(address);
			}
			Toast.makeText(activity, "下载成功", Toast.LENGTH_SHORT).show();
			break;
		case 7:
			if (address != null && adapter != null) {
				progressMap.remove(address);
				adapter.updateButtonState(address);
			}
			Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
			break;
		case 5:
			progressMap.remove(address);
			Toast.makeText(activity, "取消下载", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing happens unless a row currently bound to this address exists, and progressMap is
	 * updated only in that case.
	 */
	public void updateProgress(String address, int progress) {
		View progressView = adapter.findProgressView(address);
		if (progressView != null) {
			ProgressBar bar = (ProgressBar) progressView.findViewById(R.id.pb_progress);
			TextView text = (TextView) progressView.findViewById(R.id.tv_progress);
			adapter.saveProgress(address, "" + progress);
			if (bar != null) {
				bar.setProgress(progress);
			}
			if (text != null) {
				text.setText(progress + "%");
			}
		}
	}

	@Override
	public void setRefreshing(boolean hidden) {
		if (hidden) {
			reloadLayer.setVisibility(View.GONE);
		} else {
			reloadLayer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row views are recycled by the list, but each keeps its ViewHolder; getView rewrites
	 * apkAddress on every bind, so lookups by address reach the row currently showing that item.
	 */
	class RecomAdapter extends BaseAdapter {
		/**
		 * Initialised when the adapter is built in onCreateView, so activity must already be set.
		 */
		private Resources resources = activity.getResources();
		private RequestQueue requestQueue = activity.getCategoryCache();
		private ImageLoader imageLoader = new ImageLoader(requestQueue, activity.getBitmapCache(),
				activity.getResources());

		/**
		 * Grows by one per inflated row and is never trimmed; its size equals the number of rows
		 * the list has created.
		 */
		private ArrayList<View> itemViews = new ArrayList<View>();

		MyApplication app = MyApplication.getInstance();

		/**
		 * Reads downloads with apk_state 2, pushes their progress into matching rows and
		 * progressMap, then sets apk_state to 1 in one batch for each address that matched a row;
		 * addresses without a row keep state 2.
		 */
		public void refreshProgress() {
			ContentResolver resolver = activity.getContentResolver();
			Cursor cursor = resolver.query(DownLoadProvider.CONTENT_URI, new String[] { "apk_address",
					"apk_progress" }, "apk_state = 2", null, null);
			if (cursor != null) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				while (cursor.moveToNext()) {
					String address = cursor.getString(0);
					int progress = cursor.getInt(1);
					for (View view : itemViews) {
						ViewHolder viewHolder = (ViewHolder) view.getTag();
						if (viewHolder.apkAddress.equals(address)) {
							viewHolder.progressBar.setProgress(progress);
							viewHolder.progressText.setText(progress + "%");
							progressMap.put(address, "" + progress);
							ops.add(ContentProviderOperation
									.newUpdate(DownLoadProvider.CONTENT_URI)
									.withValue("apk_state", Integer.valueOf(1))
									.withSelection("apk_address = ?", new String[] { address })
									.build());
							// Only the first row matching an address is updated.
							break;
						}
					}
				}
				cursor.close();
				try {
					// The batch is submitted even when empty, when no row matched.
					resolver.applyBatch("com.pridelin.wallpaper.download_apk", ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns the progress container of the first row bound to url, or null; url itself must
		 * not be null, since equals is called on it.
		 */
		public View findProgressView(String url) {
			for (View vi : itemViews) {
				ViewHolder tag = (ViewHolder) vi.getTag();
				if (url.equals(tag.apkAddress)) {
					return vi.findViewById(R.id.lv_progress);
				}
			}
			return null;
		}

		/**
		 * Resets the matching row to an install or download button depending on whether the apk
		 * file exists; an app download record for url must still exist, as its name is read before
		 * removeDownloadInfo drops it.
		 */
		public void updateButtonState(String url) {
			for (View vi : itemViews) {
				ViewHolder tag = (ViewHolder) vi.getTag();
				if (url.equals(tag.apkAddress)) {
					boolean apkExists = DownloadUtils.isApkExists(app.getDownloadInfo(url).name);
					tag.downloadButton.setVisibility(View.VISIBLE);
					tag.downloadButton.setOnClickListener(clickListener);
					tag.sizeText.setVisibility(View.VISIBLE);
					tag.cancelImage.setVisibility(View.INVISIBLE);
					tag.progressView.setVisibility(View.GONE);
					if (apkExists) {
						tag.downloadButton.setText(R.string.recom_install);
					} else {
						tag.downloadButton.setText(R.string.recom_download);
					}
					tag.downloadButton.setTextColor(resources.getColor(R.color.recom_item_btn_down_normal_color));
					tag.downloadButton.setBackgroundResource(R.drawable.btn_backgroup);
					app.removeDownloadInfo(url);
					break;
				}

			}

		}

		public void saveProgress(String address, String progress) {
			// Shares the fragment's progressMap, so getView later restores this value.
			progressMap.put(address, progress);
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
			return 0;
		}

		/**
		 * Row state is chosen in priority order: installed, downloading, apk file present,
		 * otherwise download; an app that is installed and also downloading shows as installed.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.recomitem_layer, null);
				viewHolder.infoView = convertView.findViewById(R.id.apk_info);
				viewHolder.downloadButton = (Button) convertView.findViewById(R.id.recom_item_btn_download);
				viewHolder.cancelImage = (ImageView) convertView.findViewById(R.id.image_btn_cancel);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.recom_item_apk_name);
				viewHolder.sizeText = (TextView) convertView.findViewById(R.id.recom_item_apk_size);
				viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.recom_item_icon);
				viewHolder.progressView = convertView.findViewById(R.id.lv_progress);
				viewHolder.progressText = (TextView) convertView.findViewById(R.id.tv_progress);
				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_progress);
				MenuIconHelper.setIcon(activity, viewHolder.cancelImage, R.raw.ic_cancel_24px, Color.BLACK, Color.RED, 24,
						24);
				viewHolder.downloadButton.setOnClickListener(clickListener);
				viewHolder.cancelImage.setOnClickListener(clickListener);
				convertView.setBackgroundResource(R.drawable.btn_pressed_2_1);
				convertView.setTag(viewHolder);
				// Every newly inflated row is registered for the lookups by address.
				itemViews.add(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Shared static field holding the item bound last.
			currentItem = items.get(position);

			viewHolder.apkAddress = currentItem.url;
			boolean hasInstalled = activity.isInstalledVersion(currentItem.versionCode, currentItem.packageName);
			boolean isDownloading = app.getDownloadInfo(currentItem.url) != null;
			boolean apkIsExits = DownloadUtils.isApkExists(currentItem.name);

			viewHolder.nameText.setText(currentItem.name);
			if (hasInstalled) {
				viewHolder.downloadButton.setClickable(false);
				viewHolder.downloadButton.setVisibility(View.VISIBLE);
				viewHolder.sizeText.setVisibility(View.VISIBLE);
				viewHolder.cancelImage.setVisibility(View.INVISIBLE);
				viewHolder.progressView.setVisibility(View.GONE);
				viewHolder.downloadButton.setText(resources.getString(R.string.recom_installed));
				viewHolder.downloadButton.setTextColor(resources.getColor(R.color.recom_item_btn_down_installed_color));
				viewHolder.downloadButton.setBackgroundDrawable(null);
			} else if (isDownloading) {
				viewHolder.downloadButton.setClickable(false);
				viewHolder.downloadButton.setTextColor(resources.getColor(R.color.recom_item_btn_down_normal_color));
				viewHolder.downloadButton.setVisibility(View.GONE);
				viewHolder.sizeText.setVisibility(View.GONE);
				viewHolder.cancelImage.setVisibility(View.VISIBLE);
				viewHolder.progressView.setVisibility(View.VISIBLE);
				// A missing or empty entry shows 0%.
				String s = progressMap.get(currentItem.url);
				if (s != null && s.length() > 0) {
					viewHolder.progressBar.setProgress(Integer.valueOf(s));
					viewHolder.progressText.setText(s + "%");
				} else {
					viewHolder.progressBar.setProgress(0);
					viewHolder.progressText.setText("0%");
				}
			} else if (apkIsExits) {
				viewHolder.downloadButton.setClickable(true);
				viewHolder.downloadButton.setVisibility(View.VISIBLE);
				viewHolder.sizeText.setVisibility(View.VISIBLE);
				viewHolder.cancelImage.setVisibility(View.INVISIBLE);
				viewHolder.progressView.setVisibility(View.GONE);
				viewHolder.downloadButton.setText(R.string.recom_install);
				viewHolder.downloadButton.setTextColor(resources.getColor(R.color.recom_item_btn_down_normal_color));
				viewHolder.downloadButton.setBackgroundResource(R.drawable.btn_backgroup);
			} else {
				viewHolder.downloadButton.setClickable(true);
				viewHolder.downloadButton.setVisibility(View.VISIBLE);
				viewHolder.sizeText.setVisibility(View.VISIBLE);
				viewHolder.cancelImage.setVisibility(View.INVISIBLE);
				viewHolder.progressView.setVisibility(View.GONE);
				viewHolder.downloadButton.setText(R.string.recom_download);
				viewHolder.downloadButton.setTextColor(resources.getColor(R.color.recom_item_btn_down_normal_color));
				viewHolder.downloadButton.setBackgroundResource(R.drawable.btn_backgroup);
			}

			String about_version = resources.getString(R.string.txt_apk_version);
			viewHolder.sizeText.setText(about_version + currentItem.versionName + "  " + currentItem.size);
			// The item rides on the button and cancel image tags so the click listener can read
			// it.
			viewHolder.downloadButton.setTag(currentItem);
			viewHolder.cancelImage.setTag(currentItem);

			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.iconImage, R.color.thumb_loading,
					R.color.thumb_loading, false, null);
			// Cancels the icon request left from the item this recycled row showed before, so a
			// late image cannot land on the new item.
			if (viewHolder.imageContainer != null) {
				viewHolder.imageContainer.cancelRequest();
			}

			viewHolder.iconImage.setTag(currentItem.iconUrl);
			viewHolder.imageContainer = imageLoader.get(viewHolder.iconImage, currentItem.iconUrl, listener,
					viewHolder.iconImage.getWidth(), viewHolder.iconImage.getHeight());
			return convertView;
		}

		/**
		 * Reads the item from the clicked view's tag and the holder from its parent's tag, then
		 * branches on the view id.
		 */
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadInfo info = (DownloadInfo) v.getTag();
				ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
				switch (v.getId()) {
				case R.id.recom_item_btn_download:
					if (DownloadUtils.isApkExists(info.name)) {
					}
					break;
				default:
					break;
				}
			}
		};

	}

	/**
	 * Static, so every instance of the fragment shares it.
	 */
	static DownloadInfo currentItem;

	/**
	 * Caches a row's subviews; apkAddress is the url of the item the row currently shows and is
	 * the key every lookup by address compares.
	 */
	static class ViewHolder {
		String apkAddress;
		View infoView;
		ImageView iconImage;
		Button downloadButton;
		ImageView cancelImage;
		TextView nameText;
		TextView sizeText;
		View progressView;
		TextView progressText;
		ProgressBar progressBar;
		/**
		 * Kept between binds so the previous icon request can be cancelled.
		 */
		ImageLoader.ImageContainer imageContainer;
	}

}
