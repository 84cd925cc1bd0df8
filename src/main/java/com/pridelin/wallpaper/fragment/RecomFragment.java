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

	private ArrayList<DownloadInfo> items;// 数据
	private int pageIndex = 0; // 当前页面
	private ItemAdapter adapter;
	private MainActivity activity;
	private AsyncHttpClient requester;
	private CustomEdgeEffectListView listView;
	private TextView emptyText;
	private View reloadLayer; // 重新加载显示的大背景
	private View progressLayer;

	private boolean usingCache = false; // 判断是否为缓存
	private AtomicInteger requestCounter = new AtomicInteger(0);
	private AtomicBoolean loading = new AtomicBoolean(false);

	private int totalPages = 0;
	private int currentPage = 0;

	private HashMap<String, String> downloadProgress;// 存放下载列表的数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (MainActivity) getActivity();

		Bundle args = getArguments();
		if (args != null) {

			pageIndex = args.getInt("page");
		}

		items = new ArrayList();
		requester = new AsyncHttpClient();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("down.serve.doing");
		activity.registerReceiver(this.downloadReceiver, localIntentFilter);
		this.downloadProgress = new HashMap();
		Cursor localCursor = activity.getContentResolver().query(
				DownLoadProvider.CONTENT_URI, null, null, null, null);
		if (localCursor != null) {
			while (localCursor.moveToNext()) {
				String str1 = localCursor.getString(localCursor
						.getColumnIndex("apk_address"));
				int i = localCursor.getInt(localCursor
						.getColumnIndex("apk_progress"));
				this.downloadProgress.put(str1, "" + i);

			}
			localCursor.close();

		}
		this.handler = new Handler();
		this.contentObserver = new ContentObserver((Handler) this.handler) {
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				RecomFragment.this.adapter.refreshDownloadProgress();
				return;
			}

		};
		return;

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle state) {
		View view = inflater.inflate(R.layout.recom_list, null);
		listView = (CustomEdgeEffectListView) view
				.findViewById(R.id.recom_list);
		emptyText = (TextView) view.findViewById(R.id.txt_empty);

		reloadLayer = view.findViewById(R.id.reload_layer);// 重新加载显示的大背景
		progressLayer = view.findViewById(R.id.pro_layer);// 没有数据之前显示的图片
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
		if (pageIndex == 0) {
			refreshIfEmpty(); // 判断数据是否为空
		}
		return view;
	}

	// 给fragment的父类设置是否加载
	private void setParentLoading(boolean loading) {
		Fragment fragment = getParentFragment();
		if (fragment instanceof LoadingListener) {
			((LoadingListener) fragment).updateLoading(loading);
		}
	}

	// 刷新加载
	public void refreshIfEmpty() {
		if ((items.size() == 0 && !loading.get()) || (usingCache && !loading.get())) {
			resetAndLoad();
		}
	}

	private void resetAndLoad() {
		totalPages = 0;
		currentPage = 0;
		usingCache = false;
		requestNextPage();
	}

	private void requestNextPage() {

		int requestPage = currentPage + 1;// 请求第几页

		String jsonURL = getJsonUrl(); // 获取json数据地址

		jsonURL = jsonURL.replace("[page]", String.valueOf(requestPage));// 替换当前请求页码
		requestCounter.addAndGet(1);
		loading.set(true);
		setParentLoading(true);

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

								if (getCode() == requestCounter.get()) {

									usingCache = false;

									String str = content.toString();

									ArrayList<DownloadInfo> array = new ArrayList<DownloadInfo>();

									int[] infos = TopicJsonParser.parseTopics(
											str, array);

									totalPages = infos[0];

									currentPage = infos[1];

									if (pageIndex == 0) {
										WallpaperConfig.setTotalPage1(activity,
												totalPages);
										WallpaperConfig.setRecom1Page(activity,
												currentPage, str);
									} else {
										WallpaperConfig.setTotalPage2(activity,
												totalPages);
										WallpaperConfig.setRecom2Page(activity,
												currentPage, str);
									}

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

						if (pageIndex == 0) {

							totalPage = WallpaperConfig.getTotalPage1(activity);
						} else {

							totalPage = WallpaperConfig.getTotalPage2(activity);
						}

						if (totalPage > 0) {
							usingCache = true;
							totalPages = totalPage;
							int page = totalPage;
							ArrayList<DownloadInfo> data = new ArrayList<DownloadInfo>();
							try {
								items.clear();
								for (int j = 0; j <= page; j++) {
									data.clear();
									String str;
									if (pageIndex == 0) {

										str = WallpaperConfig.getRecom1Page(
												activity, j);
									} else {

										str = WallpaperConfig.getRecom2Page(
												activity, j);
									}

									if (str != null && str.length() > 0) {
										TopicJsonParser.parseTopics(str, data);

										items.addAll(data);
									}
								}
							} catch (JSONException e) {

							}

							adapter.notifyDataSetChanged();
							reloadLayer.setVisibility(View.VISIBLE);
						}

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
		boolean loadFinish = currentPage >= totalPages ? true : false;
		boolean isLoading = this.loading.get();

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
		items.clear();
		listView.removeAllViewsInLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(this.downloadReceiver);
	}

	// Listview的适配器
	class ItemAdapter extends BaseAdapter {
		private Resources resources = activity.getResources();
		MyApplication application;
		private RequestQueue requestQueue = activity.getCategoryCache();// 获取RequestQueue
		private ImageLoader imageLoader = new ImageLoader(requestQueue,
				activity.getBitmapCache(), activity.getResources());
		private ArrayList<View> itemViews = new ArrayList<View>();

		public ItemAdapter() {

			this.application = MyApplication.getInstance();
		}

		View.OnClickListener localOnClickListener = new View.OnClickListener(
				) {
			public void onClick(View paramAnonymousView) {
				DownloadInfo localDownloadInfo = (DownloadInfo) paramAnonymousView
						.getTag();
				RecomFragment.ViewHolder localViewHolder = (ViewHolder) ((View) paramAnonymousView
						.getParent()).getTag();
				switch (paramAnonymousView.getId()) {
				default:
					return;

				case R.id.recom_item_btn_download:

					if (DownloadUtils.isApkExists(localDownloadInfo.name)) {
						DownloadUtils
								.installApk(
										activity,
										DownloadUtils.apkDir
												+ localDownloadInfo.name + ".apk");
					} else {
						localViewHolder.downloadButton.setClickable(false);
						localViewHolder.downloadButton.setVisibility(View.GONE);
						localViewHolder.sizeView.setVisibility(View.GONE);
						localViewHolder.cancelButton.setVisibility(View.VISIBLE);
						localViewHolder.progressContainer.setVisibility(View.VISIBLE);
						localViewHolder.progressBar.setProgress(0);
						localViewHolder.progressText.setText("0%");
						localDownloadInfo.state = DownloadInfo.STATE_DOWNLOADING;
						downloadProgress.put(localDownloadInfo.apkUrl, "" + 0);
						application.putDownloadInfo(localDownloadInfo.apkUrl,
								localDownloadInfo);
						startDownload(localDownloadInfo);
					}
					break;
				case R.id.image_btn_cancel:
					application.removeDownloadInfo(localDownloadInfo.apkUrl);
					localDownloadInfo.state = DownloadInfo.STATE_IDLE;
					localDownloadInfo.downloadedSize = 0L;
					cancelDownload(localDownloadInfo);
					localViewHolder.downloadButton.setClickable(true);
					localViewHolder.downloadButton.setVisibility(View.VISIBLE);
					localViewHolder.sizeView.setVisibility(View.VISIBLE);
					localViewHolder.cancelButton.setVisibility(View.INVISIBLE);
					localViewHolder.progressContainer.setVisibility(View.GONE);
					localViewHolder.downloadButton.setText(R.string.recom_download);
					localViewHolder.downloadButton.setTextColor(resources
							.getColor(R.color.recom_item_btn_down_normal_color));
					localViewHolder.downloadButton
							.setBackgroundResource(R.drawable.btn_backgroup);

				}
				
			}
		};

		// 从数据库刷新正在下载的进度
		public void refreshDownloadProgress() {
			Cursor localCursor = activity.getContentResolver().query(
					DownLoadProvider.CONTENT_URI,
					new String[]{"apk_address", "apk_progress"},
					"apk_state = 2", null, null);
			if (localCursor != null) {
				ArrayList localArrayList = new ArrayList();

				while (localCursor.moveToNext()) {
					String str1 = localCursor.getString(0);
					int i = localCursor.getInt(1);

					Iterator localIterator = this.itemViews.iterator();
					while (localIterator.hasNext()) {
						ViewHolder localViewHolder = (ViewHolder) ((View) localIterator
								.next()).getTag();
						if (!localViewHolder.apkAddress.equals(str1))
							continue;
						localViewHolder.progressBar.setProgress(i);
						localViewHolder.progressText.setText(i + "%");
						downloadProgress.put(str1, i + "");
						ContentProviderOperation localContentProviderOperation = ContentProviderOperation
								.newUpdate(DownLoadProvider.CONTENT_URI)
								.withValue("apk_state", Integer.valueOf(1))
								.withSelection("apk_address = ?",
										new String[]{str1}).build();
						localArrayList.add(localContentProviderOperation);
						break;
					}

				}
				localCursor.close();
				try {
					activity.getContentResolver().applyBatch(
							"com.pridelin.wallpaper.download_apk",
							localArrayList);
				} catch (RemoteException e) {

					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}

			}
		}

		public View findProgressView(String apkAddress) {
			Iterator localIterator = itemViews.iterator();
			while (localIterator.hasNext()) {
				View localView = (View) localIterator.next();
				if(apkAddress.equals(((ViewHolder) localView.getTag()).apkAddress))
					return localView.findViewById(R.id.lv_progress);
			}
			return null;
		}
		
		
		public void resetItemButton(String apkAddress) {
			Iterator localIterator = itemViews.iterator();
			while (localIterator.hasNext()) {
				ViewHolder localViewHolder = (ViewHolder) ((View) localIterator
						.next()).getTag();
				if (!apkAddress.equals(localViewHolder.apkAddress))
					continue;
				boolean i = DownloadUtils.isApkExists(this.application
						.getDownloadInfo(apkAddress).name);
				localViewHolder.downloadButton.setVisibility(View.VISIBLE);
				localViewHolder.downloadButton.setOnClickListener(this.localOnClickListener);
				localViewHolder.sizeView.setVisibility(View.VISIBLE);
				localViewHolder.cancelButton.setVisibility(View.INVISIBLE);
				localViewHolder.progressContainer.setVisibility(View.GONE);
				if (i) {
					localViewHolder.downloadButton.setText(R.string.recom_install);
				} else {
					localViewHolder.downloadButton.setText(R.string.recom_download);
				}
				localViewHolder.downloadButton.setTextColor(this.resources
						.getColor(R.color.recom_item_btn_down_normal_color));
				localViewHolder.downloadButton
						.setBackgroundResource(R.drawable.btn_backgroup);
				this.application.removeDownloadInfo(apkAddress);
				break;
			}

		}

		public void putProgress(String apkAddress, String progress) {
			downloadProgress.put(apkAddress, progress);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RecomFragment.ViewHolder localViewHolder;
			String str;
			int i;
			boolean bl2;
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.recomitem_layer, null);
				localViewHolder.apkInfo = convertView
						.findViewById(R.id.apk_info);
				localViewHolder.downloadButton = ((Button) convertView
						.findViewById(R.id.recom_item_btn_download));
				localViewHolder.cancelButton = ((ImageView) convertView
						.findViewById(R.id.image_btn_cancel));
				localViewHolder.nameView = ((TextView) convertView
						.findViewById(R.id.recom_item_apk_name));
				localViewHolder.sizeView = ((TextView) convertView
						.findViewById(R.id.recom_item_apk_size));
				localViewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.recom_item_icon);
				localViewHolder.progressContainer = convertView
						.findViewById(R.id.lv_progress);
				localViewHolder.progressText = ((TextView) convertView
						.findViewById(R.id.tv_progress));
				localViewHolder.progressBar = ((ProgressBar) convertView
						.findViewById(R.id.pb_progress));
				MenuIconHelper.setIcon(activity,
						localViewHolder.cancelButton, R.raw.ic_cancel_24px, -16777216,
						-65536, 24, 24);
				localViewHolder.downloadButton.setOnClickListener(this.localOnClickListener);
				localViewHolder.cancelButton.setOnClickListener(this.localOnClickListener);
				convertView
						.setBackgroundResource(R.drawable.btn_pressed_2_1);
				convertView.setTag(localViewHolder);
				this.itemViews.add(convertView);
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}
			currentItem = (DownloadInfo) items.get(position);
			localViewHolder.apkAddress = currentItem.apkUrl;
			//判断应用是否安装
			boolean bl = activity
					.isInstalledVersion(currentItem.versionCode, currentItem.packageName);
			
			if (this.application
					.getDownloadInfo(currentItem.apkUrl) != null) {
				i = 1;
			} else {
				i = 0;
			}
			if (DownloadUtils.isApkExists(currentItem.name) != false) {
				bl2 = true;
			} else {
				bl2 = false;
			}
			localViewHolder.nameView.setText(currentItem.name);
			if (bl != false) {
				localViewHolder.downloadButton.setClickable(false);
				localViewHolder.downloadButton.setVisibility(View.VISIBLE);
				localViewHolder.sizeView.setVisibility(View.VISIBLE);
				localViewHolder.cancelButton.setVisibility(View.INVISIBLE);
				localViewHolder.progressContainer.setVisibility(View.GONE);
				localViewHolder.downloadButton
						.setText(this.resources
								.getString(R.string.recom_installed));
				localViewHolder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_installed_color));
				localViewHolder.downloadButton.setBackgroundDrawable(null);
			} else if (i != 0) {
				localViewHolder.downloadButton.setClickable(false);
				localViewHolder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_normal_color));
				localViewHolder.downloadButton.setVisibility(View.GONE);
				localViewHolder.sizeView.setVisibility(View.GONE);
				localViewHolder.cancelButton.setVisibility(View.VISIBLE);
				localViewHolder.progressContainer.setVisibility(View.VISIBLE);
				str = (String) downloadProgress.get(currentItem.apkUrl);
				if ((str != null) && (str.length() > 0)) {
					localViewHolder.progressBar.setProgress(Integer.valueOf(str)
							.intValue());
					localViewHolder.progressText.setText(str + "%");
				} else {
					localViewHolder.progressBar.setProgress(0);
					localViewHolder.progressText.setText("0%");
				}

			} else if (bl2 != false) {
				localViewHolder.downloadButton.setClickable(true);
				localViewHolder.downloadButton.setVisibility(View.VISIBLE);
				localViewHolder.sizeView.setVisibility(View.VISIBLE);
				localViewHolder.cancelButton.setVisibility(View.INVISIBLE);
				localViewHolder.progressContainer.setVisibility(View.GONE);
				localViewHolder.downloadButton
						.setText(R.string.recom_install);
				localViewHolder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_normal_color));
				localViewHolder.downloadButton
						.setBackgroundResource(R.drawable.btn_backgroup);
			} else {
				localViewHolder.downloadButton.setClickable(true);
				localViewHolder.downloadButton.setVisibility(View.VISIBLE);
				localViewHolder.sizeView.setVisibility(View.VISIBLE);
				localViewHolder.cancelButton.setVisibility(View.INVISIBLE);
				localViewHolder.progressContainer.setVisibility(View.GONE);
				localViewHolder.downloadButton.setText(R.string.recom_download);
				localViewHolder.downloadButton
						.setTextColor(this.resources
								.getColor(R.color.recom_item_btn_down_normal_color));
				localViewHolder.downloadButton
						.setBackgroundResource(R.drawable.btn_backgroup);
			}

			StringBuffer infoBuffer = new StringBuffer();
			infoBuffer.append(resources.getString(R.string.txt_apk_version));
			// 版本信息
			infoBuffer.append(currentItem.versionName);
			//大小信息
			infoBuffer.append("  ");
			infoBuffer.append(currentItem.size);
			
			localViewHolder.sizeView.setText(infoBuffer.toString());
			localViewHolder.downloadButton.setTag(currentItem);
			localViewHolder.cancelButton.setTag(currentItem);
			ImageLoader.ImageListener listener = ImageLoader.a(localViewHolder.iconView,
					R.color.thumb_loading, R.color.thumb_loading, false, null);

			if (localViewHolder.thumbnail != null) {
				localViewHolder.thumbnail.a();
			}
			localViewHolder.iconView.setTag(currentItem.iconUrl);
			// 网络加载图片的工具类
			localViewHolder.thumbnail = imageLoader.a(localViewHolder.iconView,
					currentItem.iconUrl, listener, localViewHolder.iconView.getWidth() , localViewHolder.iconView.getHeight() );
			return convertView;

		}

		private void startDownload(DownloadInfo info1) {

			if (DownloadUtils.isWifiEnabled(RecomFragment.this.activity)) {
				MyApplication.getInstance().putDownloadInfo(info1.apkUrl, info1);
				Intent downloadIntent = new Intent("down.serve.add");
				downloadIntent.putExtra("type", 2);
				downloadIntent.putExtra("APK_URL", info1.apkUrl);
				downloadIntent.setClass(activity, DownServer.class);
				activity.startService(downloadIntent);
			} else {
				Toast.makeText(
						activity,
						activity.getResources().getString(R.string.msg_no_wifi),
						0).show();
				info1.state = DownloadInfo.STATE_NO_WIFI;
				MyApplication.getInstance().putDownloadInfo(info1.apkUrl, info1);
				resetItemButton(info1.apkUrl);
			}

		}

		private void cancelDownload(DownloadInfo info2) {
			Intent downloadIntent = new Intent("down.serve.add");
			downloadIntent.putExtra("type", 5);
			downloadIntent.putExtra(DownloadExtras.apkUrlKey, info2.apkUrl);
			downloadIntent.setClass(activity, DownServer.class);
			activity.startService(downloadIntent);

		}

	}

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
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String str = intent.getAction();
				if ((!TextUtils.isEmpty(str))
						&& ("down.serve.doing".equals(str))) {
					handleDownloadBroadcast(intent);
				}
			}
		}
	};

	public void handleDownloadBroadcast(Intent localIntent) {
		int i = localIntent.getIntExtra("type", 0);
		String str = localIntent
				.getStringExtra(DownloadExtras.apkUrlKey);
		switch (i) {
		case 7:
			if ((str != null) && (this.adapter != null)) {
				downloadProgress.remove(str);
				this.adapter.resetItemButton(str);
			}
			Toast.makeText(this.activity, "下载失败", 0).show();
			break;

		case 6:
			if ((str != null) && (this.adapter != null)) {
				downloadProgress.remove(str);
				this.adapter.resetItemButton(str);
			}
			Toast.makeText(this.activity, "下载成功", 0).show();

			break;

		case 5:
			downloadProgress.remove(str);
			Toast.makeText(this.activity, "取消下载", 0).show();
			break;

		case 3:
			if (str != null) {
				int j = localIntent.getIntExtra("rate", 0);
				updateDownloadProgress(str, j);
				break;
			}
			break;
		
		case 0:
			break;
		}

	}
	
	public void updateDownloadProgress(String apkUrl, int progress){
		
		View localView = adapter.findProgressView(apkUrl);
		if(localView!=null){
			ProgressBar localProgressBar = (ProgressBar) localView.findViewById(R.id.pb_progress);
			TextView localTextView = (TextView) localView.findViewById(R.id.tv_progress);
			adapter.putProgress(apkUrl, progress+"");
			if(localProgressBar!=null){
				localProgressBar.setProgress(progress);
			}
			if(localTextView!=null){
				localTextView.setText(progress+"%");
			}
			
		}
		
	}

	ContentObserver contentObserver;
	Handler handler;
	

	@Override
	public void setRefreshing(boolean ifOk) {

		if (ifOk == true) {
			reloadLayer.setVisibility(View.GONE);
		}else{
			reloadLayer.setVisibility(View.VISIBLE);
		}
		
	}

}
