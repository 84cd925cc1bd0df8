/*
 * Shows one of two paged lists of downloadable apps, picked by the "page" argument, fetched as
 * JSON one page at a time; every fetched page is also stored in WallpaperConfig so a failed
 * request can rebuild the list from stored pages. The first page loads through refreshIfEmpty or
 * the reload button, and later pages load when scrolling reaches the end. Each row offers
 * download, install or cancel, sending intents to DownServer. Progress comes back through
 * "down.serve.doing" broadcasts and content provider queries into the shared downloadProgress map,
 * keyed by apk URL.
 */
package com.pridelin.wallpaper.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.downloadapk.api.DownServer;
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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class RecomFragment extends Fragment implements AbsListView.OnScrollListener, RefreshListener {

	/**
	 * Rows in page order; page 1 replaces the list, later pages append, and the failure path
	 * rebuilds it entirely from stored pages.
	 */
	private ArrayList<DownloadInfo> items;// 数据
	/**
	 * 0 selects the first feed and its WallpaperConfig slots; any other value selects the second.
	 */
	private int pageIndex = 0; // 当前页面
	private ItemAdapter adapter;
	private MainActivity activity;
	private AsyncHttpClient requester;
	private CustomEdgeEffectListView listView;
	private TextView emptyText;
	private View reloadLayer; // 重新加载显示的大背景
	private View progressLayer;

	/**
	 * True after the failure fallback filled the list; it blocks scroll paging and makes
	 * refreshIfEmpty reload.
	 */
	private boolean usingCache = false; // 判断是否为缓存
	/**
	 * Each request increments this and is stamped with the new value, so a response is applied
	 * only if no newer request started after it.
	 */
	private AtomicInteger requestCounter = new AtomicInteger(0);
	/**
	 * Set when a request starts and cleared when its success or failure handler ends; scroll
	 * paging and refreshIfEmpty skip while it is set.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);

	/**
	 * Both start at 0, so onScroll sees currentPage >= totalPages and does not page until a first
	 * response sets real values.
	 */
	private int totalPages = 0;
	private int currentPage = 0;

	/**
	 * Apk URL to percent as a string, seeded from the provider in onCreate and updated by clicks,
	 * broadcasts and refreshDownloadProgress.
	 */
	private HashMap<String, String> downloadProgress;// 存放下载列表的数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a MainActivity; the adapter also relies on its caches and
		// isInstalledVersion.
		activity = (MainActivity) getActivity();

		Bundle args = getArguments();
		if (args != null) {

			pageIndex = args.getInt("page");
		}

		items = new ArrayList();
		requester = new AsyncHttpClient();
		IntentFilter filter = new IntentFilter();
		filter.addAction("down.serve.doing");
		// Registered here and unregistered in onDestroy, so broadcasts arrive for the whole
		// fragment lifetime, including while no view exists.
		activity.registerReceiver(this.downloadReceiver, filter);
		this.downloadProgress = new HashMap();
		// Seeds every stored download's last progress, so rows bound later show it before any new
		// broadcast.
		Cursor cursor = activity.getContentResolver().query(
				DownLoadProvider.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String apkAddress = cursor.getString(cursor
						.getColumnIndex("apk_address"));
				int progress = cursor.getInt(cursor
						.getColumnIndex("apk_progress"));
				this.downloadProgress.put(apkAddress, "" + progress);

			}
			cursor.close();

		}
		this.handler = new Handler();
		// Created on the thread running onCreate; on change it re-reads progress through adapter,
		// which is only assigned in onCreateView.
		this.contentObserver = new ContentObserver(this.handler) {
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				RecomFragment.this.adapter.refreshDownloadProgress();
			}

		};

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle state) {
		View view = inflater.inflate(R.layout.recom_list, null);
		listView = (CustomEdgeEffectListView) view
				.findViewById(R.id.recom_list);
		emptyText = (TextView) view.findViewById(R.id.txt_empty);

		reloadLayer = view.findViewById(R.id.reload_layer);// 重新加载显示的大背景
		progressLayer = view.findViewById(R.id.pro_layer);// 没有数据之前显示的图片
		// A new adapter is made for each view, so its itemViews list starts empty with each new
		// view.
		adapter = new ItemAdapter();
		listView.setOnScrollListener(this); // 设置滚动事件监听
		listView.setAdapter(adapter); // 设定Adapter
		// 给重试按钮添加点击事件
		View reload = reloadLayer.findViewById(R.id.reload);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetAndLoad();

			}
		});
		// Only the first feed loads when its view is built; the other waits for refreshIfEmpty or
		// the reload button.
		if (pageIndex == 0) {
			refreshIfEmpty(); // 判断数据是否为空
		}
		return view;
	}

	// 给fragment的父类设置是否加载
	private void setParentLoading(boolean loading) {
		// Only a parent implementing LoadingListener is told; otherwise the call does nothing.
		Fragment fragment = getParentFragment();
		if (fragment instanceof LoadingListener) {
			((LoadingListener) fragment).updateLoading(loading);
		}
	}

	// 刷新加载
	public void refreshIfEmpty() {
		// Reloads when nothing is shown or only stored data is shown, but never while a request is
		// in flight.
		if ((items.size() == 0 && !loading.get()) || (usingCache && !loading.get())) {
			resetAndLoad();
		}
	}

	private void resetAndLoad() {
		// Resetting currentPage to 0 makes the next request ask for page 1, whose success clears
		// the old items.
		totalPages = 0;
		currentPage = 0;
		usingCache = false;
		requestNextPage();
	}

	private void requestNextPage() {

		// Example: after page 2 has loaded, currentPage is 2, so "[page]" becomes "3" in the URL.
		int requestPage = currentPage + 1;// 请求第几页

		String jsonURL = getJsonUrl(); // 获取json数据地址

		jsonURL = jsonURL.replace("[page]", String.valueOf(requestPage));// 替换当前请求页码
		// The counter is bumped before the handler is built, so the handler carries this request's
		// own stamp.
		requestCounter.addAndGet(1);
		loading.set(true);
		setParentLoading(true);

		// The progress layer only covers an empty list; appending pages keeps the existing rows
		// visible.
		if (items.size() == 0) {

			progressLayer.setVisibility(View.VISIBLE);

		}
		requester.get(jsonURL,
				new ResponseHandler<Object>(requestCounter.get(), null) {

					@Override
					public void onStart() {

						super.onStart();

					}

					@Override
					public void onSuccess(Object content) {

						super.onSuccess(content);

						try {

							if (null != content) {

								// A stale response from an older request is ignored, but the
								// finally block still clears loading.
								if (getCode() == requestCounter.get()) {

									usingCache = false;

									String json = content.toString();

									ArrayList<DownloadInfo> array = new ArrayList<DownloadInfo>();

									// Fills array with the page's rows and returns the total page
									// count at index 0 and this page's number at index 1.
									int[] infos = TopicJsonParser.parseTopics(
											json, array);

									totalPages = infos[0];

									currentPage = infos[1];

									// The raw JSON is stored under its page number so the failure
									// path can rebuild the whole list from it.
									if (pageIndex == 0) {
										WallpaperConfig.setTotalPage1(activity,
												totalPages);
										WallpaperConfig.setRecom1Page(activity,
												currentPage, json);
									} else {
										WallpaperConfig.setTotalPage2(activity,
												totalPages);
										WallpaperConfig.setRecom2Page(activity,
												currentPage, json);
									}

									// Page 1 means a fresh load, so old rows are dropped before
									// adding; any later page appends.
									if (currentPage == 1) {

										items.clear();
									}
									items.addAll(array);

									adapter.notifyDataSetChanged();

								}
							}

						} catch (JSONException e) {

							e.printStackTrace();

						} finally {

							// Runs even after a JSONException, so the loading state and both
							// layers are always reset.
							loading.set(false);
							setParentLoading(false);
							progressLayer.setVisibility(View.GONE);
							reloadLayer.setVisibility(View.GONE);
						}

					}

					@Override
					public void onFailure(Throwable error, int statusCode,
							String msg) {
						super.onFailure(error, statusCode, msg);

						int totalPage;

						// On failure, a stored total above zero means cached pages exist to
						// rebuild from.
						if (pageIndex == 0) {

							totalPage = WallpaperConfig.getTotalPage1(activity);
						} else {

							totalPage = WallpaperConfig.getTotalPage2(activity);
						}

						if (totalPage > 0) {
							// Marks the list as stored data so scroll paging stops until a
							// successful reload.
							usingCache = true;
							totalPages = totalPage;
							int page = totalPage;
							ArrayList<DownloadInfo> data = new ArrayList<DownloadInfo>();
							try {
								items.clear();
								// Example: a stored total of 3 reads slots 0 through 3; slots with
								// null or empty JSON are skipped.
								for (int j = 0; j <= page; j++) {
									data.clear();
									String json;
									if (pageIndex == 0) {

										json = WallpaperConfig.getRecom1Page(
												activity, j);
									} else {

										json = WallpaperConfig.getRecom2Page(
												activity, j);
									}

									if (json != null && json.length() > 0) {
										TopicJsonParser.parseTopics(json, data);

										items.addAll(data);
									}
								}
							} catch (JSONException e) {

							}

							// If parsing stopped on a JSONException, rows gathered before it
							// remain and are shown.
							adapter.notifyDataSetChanged();
							// The reload layer is shown over the stored list so the user can retry
							// through resetAndLoad.
							reloadLayer.setVisibility(View.VISIBLE);
						}

						// With no stored pages, items and the reload layer are left unchanged.
						loading.set(false);
						setParentLoading(false);
						progressLayer.setVisibility(View.GONE);

					}
				});

	}

	public String getJsonUrl() {

		return pageIndex == 0 ? "http://json.wallpaper.example/json/pic1/[page].json"
				: "http://json.wallpaper.example/json/pic2/[page].json";

	}

	// =======================================ListView的监听事件
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True once the last known page has loaded, including the initial 0 >= 0 state.
		boolean loadFinish = currentPage >= totalPages ? true : false;
		boolean isLoading = this.loading.get();

		// The end is reached when the last visible row index reaches the row count; paging needs
		// live data, no request running, and pages left.
		if ((firstVisibleItem + visibleItemCount >= totalItemCount)
				&& !loadFinish && !isLoading && !usingCache) {
			this.requestNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	// 滚动条的监听事件 结束
	// ===================================================
	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Rows are dropped with the view; refreshIfEmpty then sees an empty list and loads again.
		items.clear();
		listView.removeAllViewsInLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		activity.unregisterReceiver(this.downloadReceiver);
	}

	// Listview的适配器
	class ItemAdapter extends BaseAdapter {
		/**
		 * These initializers read activity, so the adapter can only be built after onCreate has
		 * set it.
		 */
		private Resources resources = activity.getResources();
		MyApplication application;
		private RequestQueue requestQueue = activity.getCategoryCache();// 获取RequestQueue
		private ImageLoader imageLoader = new ImageLoader(requestQueue,
				activity.getBitmapCache(), activity.getResources());
		/**
		 * Every row view ever inflated; lookups by apk address scan these and read each holder's
		 * current binding.
		 */
		private ArrayList<View> itemViews = new ArrayList<View>();

		public ItemAdapter() {

			this.application = MyApplication.getInstance();
		}

		View.OnClickListener clickListener = new View.OnClickListener(
				) {
			public void onClick(View view) {
				// The button tags hold the bound DownloadInfo; the row root's tag holds the
				// holder, so the buttons must sit directly in that root.
				DownloadInfo info = (DownloadInfo) view
						.getTag();
				RecomFragment.ViewHolder holder = (ViewHolder) ((View) view
						.getParent()).getTag();
				switch (view.getId()) {
				default:
					return;

				case R.id.recom_item_btn_download:

					// An apk file already on disk is installed instead of downloaded again.
					if (DownloadUtils.isApkExists(info.name)) {
						DownloadUtils
								.installApk(
										activity,
										DownloadUtils.apkDir
												+ info.name + ".apk");
					} else {
						// The row switches to the progress state at once, before the service
						// reports anything.
						holder.downloadButton.setClickable(false);
						holder.downloadButton.setVisibility(View.GONE);
						holder.sizeView.setVisibility(View.GONE);
						holder.cancelButton.setVisibility(View.VISIBLE);
						holder.progressContainer.setVisibility(View.VISIBLE);
						holder.progressBar.setProgress(0);
						holder.progressText.setText("0%");
						info.state = DownloadInfo.STATE_DOWNLOADING;
						downloadProgress.put(info.apkUrl, "" + 0);
						application.putDownloadInfo(info.apkUrl,
								info);
						startDownload(info);
					}
					break;
				// Cancel clears the stored record and progress, asks the service to cancel, and
				// restores the button by hand.
				case R.id.image_btn_cancel:
					application.removeDownloadInfo(info.apkUrl);
					info.state = DownloadInfo.STATE_IDLE;
					info.downloadedSize = 0L;
					cancelDownload(info);
					holder.downloadButton.setClickable(true);
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.sizeView.setVisibility(View.VISIBLE);
					holder.cancelButton.setVisibility(View.INVISIBLE);
					holder.progressContainer.setVisibility(View.GONE);
					holder.downloadButton.setText(R.string.recom_download);
					holder.downloadButton.setTextColor(resources
							.getColor(R.color.recom_item_btn_down_normal_color));
					holder.downloadButton
							.setBackgroundResource(R.drawable.btn_backgroup);

				}
				
			}
		};

		// 从数据库刷新正在下载的进度
		public void refreshDownloadProgress() {
			// Reads rows whose apk_state is 2; each one matching a row view updates that row and
			// the map and queues an update setting apk_state to 1.
			Cursor cursor = activity.getContentResolver().query(
					DownLoadProvider.CONTENT_URI,
					new String[]{"apk_address", "apk_progress"},
					"apk_state = 2", null, null);
			if (cursor != null) {
				ArrayList operations = new ArrayList();

				while (cursor.moveToNext()) {
					String apkAddress = cursor.getString(0);
					int progress = cursor.getInt(1);

					Iterator iterator = this.itemViews.iterator();
					while (iterator.hasNext()) {
						ViewHolder holder = (ViewHolder) ((View) iterator
								.next()).getTag();
						// Rows with no matching view get no update, so their apk_state stays 2 for
						// a later pass.
						if (!holder.apkAddress.equals(apkAddress))
							continue;
						holder.progressBar.setProgress(progress);
						holder.progressText.setText(progress + "%");
						downloadProgress.put(apkAddress, progress + "");
						operations.add(ContentProviderOperation
								.newUpdate(DownLoadProvider.CONTENT_URI)
								.withValue("apk_state", Integer.valueOf(1))
								.withSelection("apk_address = ?",
										new String[]{apkAddress}).build());
						break;
					}

				}
				cursor.close();
				try {
					// The batch is applied even when no operation was queued.
					activity.getContentResolver().applyBatch(
							"com.pridelin.wallpaper.download_apk",
							operations);
				} catch (RemoteException e) {

					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * Returns the progress container of the row bound to apkAddress, or null if no created row
		 * holds it.
		 */
		public View findProgressView(String apkAddress) {
			Iterator iterator = itemViews.iterator();
			while (iterator.hasNext()) {
				View view = (View) iterator.next();
				if(apkAddress.equals(((ViewHolder) view.getTag()).apkAddress))
					return view.findViewById(R.id.lv_progress);
			}
			return null;
		}
		
		
		/**
		 * Restores a row to install or download; it reads the record stored in MyApplication, so
		 * that record must exist, and removes it afterwards.
		 */
		public void resetItemButton(String apkAddress) {
			Iterator iterator = itemViews.iterator();
			while (iterator.hasNext()) {
				ViewHolder holder = (ViewHolder) ((View) iterator
						.next()).getTag();
				if (!apkAddress.equals(holder.apkAddress))
					continue;
				boolean apkExists = DownloadUtils.isApkExists(this.application
						.getDownloadInfo(apkAddress).name);
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setOnClickListener(this.clickListener);
				holder.sizeView.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.INVISIBLE);
				holder.progressContainer.setVisibility(View.GONE);
				if (apkExists) {
					holder.downloadButton.setText(R.string.recom_install);
				} else {
					holder.downloadButton.setText(R.string.recom_download);
				}
				holder.downloadButton.setTextColor(this.resources
						.getColor(R.color.recom_item_btn_down_normal_color));
				holder.downloadButton
						.setBackgroundResource(R.drawable.btn_backgroup);
				this.application.removeDownloadInfo(apkAddress);
				break;
			}

		}

		/**
		 * Only stores the value; the row itself is updated by the caller.
		 */
		public void putProgress(String apkAddress, String progress) {
			downloadProgress.put(apkAddress, progress);
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Row data is not exposed through the adapter; click handlers read it from view tags
		 * instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RecomFragment.ViewHolder holder;
			String progress;
			int downloading;
			boolean apkExists;
			// Holder lookups and listeners are set once per inflated view; recycled views reuse
			// them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.recomitem_layer, null);
				holder.apkInfo = convertView
						.findViewById(R.id.apk_info);
				holder.downloadButton = ((Button) convertView
						.findViewById(R.id.recom_item_btn_download));
				holder.cancelButton = ((ImageView) convertView
						.findViewById(R.id.image_btn_cancel));
				holder.nameView = ((TextView) convertView
						.findViewById(R.id.recom_item_apk_name));
				holder.sizeView = ((TextView) convertView
						.findViewById(R.id.recom_item_apk_size));
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.recom_item_icon);
				holder.progressContainer = convertView
						.findViewById(R.id.lv_progress);
				holder.progressText = ((TextView) convertView
						.findViewById(R.id.tv_progress));
				holder.progressBar = ((ProgressBar) convertView
						.findViewById(R.id.pb_progress));
				MenuIconHelper.setIcon(activity,
						holder.cancelButton, R.raw.ic_cancel_24px, Color.BLACK,
						Color.RED, 24, 24);
				holder.downloadButton.setOnClickListener(this.clickListener);
				holder.cancelButton.setOnClickListener(this.clickListener);
				convertView
						.setBackgroundResource(R.drawable.btn_pressed_2_1);
				convertView.setTag(holder);
				this.itemViews.add(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// currentItem is static, so it holds the last item bound by any instance.
			currentItem = items.get(position);
			holder.apkAddress = currentItem.apkUrl;
			//判断应用是否安装
			boolean installed = activity
					.isInstalledVersion(currentItem.versionCode, currentItem.packageName);
			
			if (this.application
					.getDownloadInfo(currentItem.apkUrl) != null) {
				downloading = 1;
			} else {
				downloading = 0;
			}
			if (DownloadUtils.isApkExists(currentItem.name) != false) {
				apkExists = true;
			} else {
				apkExists = false;
			}
			holder.nameView.setText(currentItem.name);
			// State priority: installed first, then a download record, then an apk file on disk,
			// then plain download.
			if (installed != false) {
				holder.downloadButton.setClickable(false);
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.sizeView.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.INVISIBLE);
				holder.progressContainer.setVisibility(View.GONE);
				holder.downloadButton
						.setText(this.resources
								.getString(R.string.recom_installed));
				holder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_installed_color));
				holder.downloadButton.setBackgroundDrawable(null);
			} else if (downloading != 0) {
				holder.downloadButton.setClickable(false);
				holder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_normal_color));
				holder.downloadButton.setVisibility(View.GONE);
				holder.sizeView.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.progressContainer.setVisibility(View.VISIBLE);
				// Example: a stored "42" sets the bar to 42 and the text to "42%"; a missing or
				// empty value shows 0.
				progress = downloadProgress.get(currentItem.apkUrl);
				if ((progress != null) && (progress.length() > 0)) {
					holder.progressBar.setProgress(Integer.valueOf(progress)
							.intValue());
					holder.progressText.setText(progress + "%");
				} else {
					holder.progressBar.setProgress(0);
					holder.progressText.setText("0%");
				}

			} else if (apkExists != false) {
				holder.downloadButton.setClickable(true);
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.sizeView.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.INVISIBLE);
				holder.progressContainer.setVisibility(View.GONE);
				holder.downloadButton
						.setText(R.string.recom_install);
				holder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_normal_color));
				holder.downloadButton
						.setBackgroundResource(R.drawable.btn_backgroup);
			} else {
				holder.downloadButton.setClickable(true);
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.sizeView.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.INVISIBLE);
				holder.progressContainer.setVisibility(View.GONE);
				holder.downloadButton.setText(R.string.recom_download);
				holder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_normal_color));
				holder.downloadButton
						.setBackgroundResource(R.drawable.btn_backgroup);
			}

			// Text is the version label, the version name, two spaces, then the size string.
			StringBuffer infoBuffer = new StringBuffer();
			infoBuffer.append(resources.getString(R.string.txt_apk_version));
			// 版本信息
			infoBuffer.append(currentItem.versionName);
			//大小信息
			infoBuffer.append("  ");
			infoBuffer.append(currentItem.size);
			
			holder.sizeView.setText(infoBuffer.toString());
			holder.downloadButton.setTag(currentItem);
			holder.cancelButton.setTag(currentItem);
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconView,
					R.color.thumb_loading, R.color.thumb_loading, false, null);

			// Cancelling the old request keeps a recycled row from receiving the previous item's
			// icon.
			if (holder.thumbnail != null) {
				holder.thumbnail.cancelRequest();
			}
			// The view tag records which icon URL this row now expects.
			holder.iconView.setTag(currentItem.iconUrl);
			// 网络加载图片的工具类
			holder.thumbnail = imageLoader.get(holder.iconView,
					currentItem.iconUrl, listener, holder.iconView.getWidth() , holder.iconView.getHeight() );
			return convertView;

		}

		/**
		 * Starts only on Wi-Fi; otherwise it marks the item STATE_NO_WIFI, stores it so
		 * resetItemButton can find it, and resets the row, which removes it again.
		 */
		private void startDownload(DownloadInfo info) {

			if (DownloadUtils.isWifiEnabled(RecomFragment.this.activity)) {
				MyApplication.getInstance().putDownloadInfo(info.apkUrl, info);
				Intent downloadIntent = new Intent("down.serve.add");
				// Type 2 goes with the apk URL to DownServer; cancelDownload sends type 5 with the
				// same key constant.
				downloadIntent.putExtra("type", 2);
				downloadIntent.putExtra("APK_URL", info.apkUrl);
				downloadIntent.setClass(activity, DownServer.class);
				activity.startService(downloadIntent);
			} else {
				Toast.makeText(
						activity,
						activity.getResources().getString(R.string.msg_no_wifi),
						Toast.LENGTH_SHORT).show();
				info.state = DownloadInfo.STATE_NO_WIFI;
				MyApplication.getInstance().putDownloadInfo(info.apkUrl, info);
				resetItemButton(info.apkUrl);
			}

		}

		private void cancelDownload(DownloadInfo info) {
			Intent downloadIntent = new Intent("down.serve.add");
			downloadIntent.putExtra("type", 5);
			downloadIntent.putExtra(DownloadExtras.apkUrlKey, info.apkUrl);
			downloadIntent.setClass(activity, DownServer.class);
			activity.startService(downloadIntent);

		}

	}

	/**
	 * Row views; apkAddress is rebound on every getView, so a recycled row answers for its current
	 * item.
	 */
	static class ViewHolder {
		String apkAddress;
		Button downloadButton;
		TextView nameView;
		TextView sizeView;
		View progressContainer;// 进度条
		ImageView iconView;

		ImageView cancelButton;// cancel image

		View apkInfo;
		ImageLoader.ImageContainer thumbnail;
		TextView progressText;
		ProgressBar progressBar;
	}

	static DownloadInfo currentItem;
	/**
	 * Only the "down.serve.doing" action is handled, matching the filter set in onCreate.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ((!TextUtils.isEmpty(action))
						&& ("down.serve.doing".equals(action))) {
					handleDownloadBroadcast(intent);
				}
			}
		}
	};

	/**
	 * Dispatches on the "type" extra; a missing extra reads as 0, which does nothing.
	 */
	public void handleDownloadBroadcast(Intent intent) {
		int type = intent.getIntExtra("type", 0);
		String apkUrl = intent
				.getStringExtra(DownloadExtras.apkUrlKey);
		switch (type) {
		// Types 7 and 6 drop the progress and reset the row, showing a failure or success toast
		// even without a URL.
		case 7:
			if ((apkUrl != null) && (this.adapter != null)) {
				downloadProgress.remove(apkUrl);
				this.adapter.resetItemButton(apkUrl);
			}
			Toast.makeText(this.activity, "下载失败", Toast.LENGTH_SHORT).show();
			break;

		case 6:
			if ((apkUrl != null) && (this.adapter != null)) {
				downloadProgress.remove(apkUrl);
				this.adapter.resetItemButton(apkUrl);
			}
			Toast.makeText(this.activity, "下载成功", Toast.LENGTH_SHORT).show();

			break;

		// Type 5 only drops the progress; the cancel click has already restored the button.
		case 5:
			downloadProgress.remove(apkUrl);
			Toast.makeText(this.activity, "取消下载", Toast.LENGTH_SHORT).show();
			break;

		// Type 3 carries a "rate" extra, 0 if missing, applied as the new percent.
		case 3:
			if (apkUrl != null) {
				int rate = intent.getIntExtra("rate", 0);
				updateDownloadProgress(apkUrl, rate);
				break;
			}
			break;
		
		case 0:
			break;
		}

	}
	
	/**
	 * Updates only when a created row is bound to apkUrl; otherwise the map is not updated either.
	 */
	public void updateDownloadProgress(String apkUrl, int progress){
		
		View progressView = adapter.findProgressView(apkUrl);
		if(progressView!=null){
			ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.pb_progress);
			TextView progressText = (TextView) progressView.findViewById(R.id.tv_progress);
			adapter.putProgress(apkUrl, progress+"");
			if(progressBar!=null){
				progressBar.setProgress(progress);
			}
			if(progressText!=null){
				progressText.setText(progress+"%");
			}
			
		}
		
	}

	ContentObserver contentObserver;
	Handler handler;
	

	/**
	 * true hides the reload layer and false shows it.
	 */
	@Override
	public void setRefreshing(boolean ifOk) {

		if (ifOk == true) {
			reloadLayer.setVisibility(View.GONE);
		}else{
			reloadLayer.setVisibility(View.VISIBLE);
		}
		
	}

}
