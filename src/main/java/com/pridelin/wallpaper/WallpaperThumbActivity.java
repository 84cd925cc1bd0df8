/*
 * Shows wallpaper thumbnails in a horizontal gallery, six to a page. onStart builds an
 * ImageFetcher from a URL made of intent extras and the screen size, then loads the current page.
 * The fetcher reports each image to a listener, which stores it in a BitmapPool keyed by thumbnail
 * index and grows pageCount. When the fetch finishes, the listener refreshes the adapter. The
 * adapter shows a blank first and last page and fills the pages between them from the pool.
 * Messages from GridGallery make the handler load the selected page. Tapping a thumbnail opens the
 * slide activity, and its result moves the gallery to the returned item's page. onStop shuts the
 * fetcher down and clears the pool, so the next onStart rebuilds both.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelin.wallpaper.util.Logger;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.GridGallery;
import com.pridelin.wtwallpaper.R;

import java.util.HashMap;

public class WallpaperThumbActivity extends Activity implements
		View.OnClickListener {

	private GridGallery gallery;
	private Context context;
	private int thumbWidth;
	private int thumbHeight;
	private int thumbSpacing;
	private int screenType; // 1 -- rolling 2 -- single
	private String thumbOrder;
	private int thumbType;
	private int layoutId;
	private ImageFetcher loader;
	// First page shown when the gallery starts
	private final int initialFlag = 1;

	/**
	 * Eighteen relative indices, returned to the fetcher by getDisplayIndices. cacheSize is their
	 * count, 18, and sizes the pool.
	 */
	private static final int[] offsets = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -1,
			-2, -3, -4, -5, -6 };
	private final int cacheSize = offsets.length;
	private BitmapPool cache = new BitmapPool(cacheSize);
	/**
	 * Page 0 is the blank leading page, so thumbnails start on page 1.
	 */
	private int currentPage = initialFlag;
	private int pageCount = 0;
	/**
	 * Passed to every load call and reset in onStop.
	 */
	final TaskQueue loadTracker = new TaskQueue();
	private Bitmap placeholder;
	private TextView emptyView;

	/**
	 * Passed to every load call. Its size is read as the number of known wallpapers, which bounds
	 * both taps and the cells getView fills.
	 */
	private HashMap<Integer, WallpaperItem> thumbMap = new HashMap<Integer, WallpaperItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("hello", "thumb activity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallpaper_thumb_activity);
		context = this;
		bindViews();
		setupGallery();		
		initEmptyState();
	}

	private void bindViews() {
		gallery = (GridGallery) findViewById(R.id.gallery1);
		emptyView = (TextView) findViewById(R.id.empty);
	}

	private void setupGallery() {

		// Defaults to 1, which selects the rolling layout and its item sizes.
		screenType = getIntent().getIntExtra("screen_type", 1);
		if (screenType == 1) {
			layoutId = R.layout.rolling_thumb_gallery_item_layout;
			thumbWidth = WallpaperConfig.getRollingItemWidth(context);
			thumbHeight = WallpaperConfig.getRollingItemHeight(context);
			thumbSpacing = WallpaperConfig.scaleForScreen(5, context);
		} else {
			layoutId = R.layout.single_thumb_gallery_item_layout;
			thumbWidth = WallpaperConfig.getSingleItemWidth(context);
			thumbHeight = WallpaperConfig.getSingleItemHeight(context);
			thumbSpacing = WallpaperConfig.scaleForScreen(2, context);
		}
		thumbOrder = getIntent().getStringExtra("thumb_order");
		thumbType = getIntent().getIntExtra("thumb_type", 0);

		// init placeholder
		placeholder = BitmapFactory.decodeResource(getResources(),
				R.color.base_background);

		gallery.setAdapter(new ThumbAdapter());
		gallery.setUpdateHandler(handler);
		gallery.setEmptyView(emptyView);

	}

	private void initEmptyState(){
	}
	@Override
	protected void onStart() {
		Logger.debug("hello", "WallpaperThumbActivity onStart");
		super.onStart();
		// loader is null on the first start and after each onStop, so the URL and fetcher are
		// rebuilt then.
		if (loader == null) {
			buildUrl();
		}

		gallery.setSelection(currentPage);
		loadPage(currentPage);
	}

	@Override
	public void onStop() {
		Logger.debug("hello", "WallpaperThumbActivity onStop");
		super.onStop();
		if (loader != null) {
			loader.cancel();
			loader.shutdown();
			loader = null;
		}
		loadTracker.reset();
		cache.clear();
		((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("hello", "WallpaperThumbActivity onDestory");
		super.onDestroy();
	}

	/**
	 * In search mode the width and height go into query parameters along with the keyword.
	 * Otherwise they form a path segment like 1440x1280, for a 720x1280 screen with type 1,
	 * followed by thumb_type. Both forms end with a "*" that is passed to ImageFetcher unchanged.
	 */
	private void buildUrl() {
		String baseUrl = "";
		String from = getIntent().getStringExtra("from");
		if (from != null && from.equals("search")) {
			baseUrl = "http://json.wallpaper-service.example/" + "search_thumbnail.asp?";
			int widthOnLayout = WallpaperConfig.getScreenWidth(context);
			int hightOnLayout = WallpaperConfig.getScreenHeight(context);
			int scaleOfScreen = getIntent().getIntExtra("screen_type", 1);
			if (scaleOfScreen == 1) {
				baseUrl += "width=" + (2 * widthOnLayout) + "&height="
						+ hightOnLayout;
			} else {
				baseUrl += "width=" + (1 * widthOnLayout) + "&height="
						+ hightOnLayout;
			}
			baseUrl += "&"+"keyword="	+ getIntent().getStringExtra("word") + 
						"&sort=0&style=1&page=*";

		} else {
			baseUrl = "http://json.wallpaper-service.example/"
					+ getIntent().getStringExtra("thumb_order")
					+ "/pic/thumbnail/";
			int widthOnLayout = WallpaperConfig.getScreenWidth(context);
			int hightOnLayout = WallpaperConfig.getScreenHeight(context);
			int scaleOfScreen = getIntent().getIntExtra("screen_type", 1);
			if (scaleOfScreen == 1) {
				baseUrl += (2 * widthOnLayout) + "x" + hightOnLayout + "/";
			} else {
				baseUrl += (1 * widthOnLayout) + "x" + hightOnLayout + "/";
			}

			baseUrl += getIntent().getIntExtra("thumb_type", 0) + "/*.xml";
		}

		loader = new ImageFetcher(baseUrl);

	}


	private void loadPage(final int page) {
		this.currentPage = page;

		// The async listener that receives image data.
		final ImageFetchListener listener = new ImageFetchListener() {
            @Override
			public int[] getDisplayIndices() {
				return offsets;
			}

			@Override
			public String[] getFolderPaths() {
				return new String[] {
						screenType == 1 ? StorageUtils.thumbCacheX2Dir
								: StorageUtils.thumbCacheX1Dir,
						screenType == 1 ? StorageUtils.wallpaperCacheX2Dir
								: StorageUtils.wallpaperCacheX1Dir,
						screenType == 1 ? StorageUtils.wallpaperX2Dir
								: StorageUtils.wallpaperX1Dir
						};
			}

			@Override
			public void onImageLoaded(int page, int index, int totalCount,
                                      RotatedBitmap image) {
				// update adapter count if necessary
				if (pageCount < ((totalCount + 5) / 6) + 2) {
					pageCount = ((totalCount + 5) / 6) + 2;
				}

				// Because isMediaStore returns true, page p and index i map to key (p - 1) * 6 +
				// i. For example, page 2, index 3 gives key 9, matching the index getView computes
				// for that cell.
				int newStart = page;
				if(isMediaStore()){
					newStart = (page - 1) * 6;
				}

				Bitmap bitmap = image.getBitmap();
				// A failed image is replaced by a decoded background so the cell still gets a
				// bitmap.
				if (bitmap == null) {
					Logger.error("hello","load  null");
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.color.base_background);
				}
					
				cache.putBitmap(newStart + index, bitmap);
				Logger.debug("hello", "offset = " + index + " pos = "
						+ ((page * 6) - 6 + index) + "  count = " + totalCount);
			}

			@Override
			public void onDataLoaded() {
				Logger.debug("hello", "completed");
				((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
				if(pageCount == 0){
					emptyView.setText(R.string.no_wallpaper);
				}
			}

			// Decoding is skipped only when the pool already holds a bitmap at start + offset that
			// is not the placeholder.
			@Override
			public boolean shouldLoad(int start, int offset) {
				boolean wantsDecodeImage = true;

				if (cache.contains(start + offset)
						&& !cache.getBitmap(start + offset).equals(placeholder)) {
					wantsDecodeImage = false;
					Logger.error("hello","wantsDecodeImage false");
				} else {
					Logger.error("hello","wantsDecodeImage true");
				}

				return wantsDecodeImage;
			}

			@Override
			public boolean isMediaStore() {
				return true;
			}
		};

		// loader is null after onStop, so a page requested then is not fetched.
		if (loader != null) {
			loader.load(page, listener, thumbMap, loadTracker);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the pool index set in getView. Taps past thumbMap's size do nothing.
		int position = (Integer) v.getTag();
		if (position < thumbMap.size()) {
			Intent intent = new Intent(context, WallpaperSlideActivity.class);
			intent.putExtra("thumb_order", thumbOrder);
			intent.putExtra("screen_type", screenType);
			intent.putExtra("thumb_type", thumbType);
			intent.putExtra("index", position);
			intent.putExtra("from", getIntent().getStringExtra("from"));
			intent.putExtra("word", getIntent().getStringExtra("word"));
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(intent, 1);
		} else {
			Logger.error("fuck", "超出了");
		}
	}

	private class ThumbAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			Logger.debug("hello", "completed mCount " + pageCount);
			return pageCount;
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
			Logger.debug("hello", "getView " + position);
			LinearLayout container;
			int columnCount = 0;
			if (position != 0 && position != getCount() - 1) {
				if (convertView == null) {
                        container = (LinearLayout) View.inflate(context, layoutId, null);
                        container.setLayoutParams(new Gallery.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
						container = (LinearLayout) convertView;
                    }
                int rowCount = container.getChildCount();
                if (rowCount == 3) {
                    columnCount = 2;
                } else {
                    columnCount = 3;
                }

                for (int x = 0; x < rowCount; x++) {
					for (int y = 0; y < columnCount; y++) {
						// Position 2, row 1, column 0 with 2 columns gives 6 + 2 + 0 = 8.
						int index = (position - 1) * 6 + x * columnCount + y;
						ImageView iv = (ImageView) ((LinearLayout) container
								.getChildAt(x)).getChildAt(y);
						// While thumbMap is empty every cell shows its loading animation. Once the
						// map has entries, cells past its end have their background cleared.
						if (thumbMap.size() != 0
								&& index >= thumbMap.size()) {
							Logger.debug("fuck", "nothing");
							iv.setBackgroundDrawable(null);
						} else {
							Logger.debug("fuck", "loading  position = "
									+ position + "  size = " + thumbMap.size());
							final AnimationDrawable anim = (AnimationDrawable) iv
									.getBackground();
							gallery.postDelayed(new Runnable() {
								@Override
								public void run() {
									anim.start();
								}
							}, 200);
						}
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv
								.getLayoutParams();

						lp.width = thumbWidth;
						lp.height = thumbHeight;
						// Every column but the last gets a right margin, so spacing appears only
						// between cells.
						if (y != columnCount - 1) {
							lp.setMargins(0, 0, thumbSpacing, 0);
						} else {
							lp.setMargins(0, 0, 0, 0);
						}

                        Bitmap bitmap = cache.getBitmap(index);
                        if(bitmap == null){
                            Logger.error("hello","bitmap null ");
                        }else{
                            Logger.error("hello","bitmap not null ");
                            if(bitmap.isRecycled()){
                                Logger.error("hello","is Recycled");
                            }
                        }

                        if(iv.getDrawable() == null){
                            Logger.error("hello","drawable null");
                        }

                        // A null from the pool clears the image, so a reused view does not keep an
                        // old thumbnail.
                        iv.setImageBitmap(bitmap);
						iv.setTag(index);
						iv.setOnClickListener(WallpaperThumbActivity.this);
					}
				}
			} else {
				container = new LinearLayout(context);
				container.setLayoutParams(new Gallery.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return container;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Loads whatever page the gallery has selected when GridGallery sends its message.
			loadPage(gallery.getSelectedItemPosition());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("hello", "onResult " + requestCode);
		if (requestCode == 1) {
			if (data != null) {
				int index = data.getIntExtra("index", 0);
				// The returned index maps back to its page, so index 8 gives 8 / 6 + 1 = 2.
				currentPage = index / 6 + 1;
				gallery.setSelection(currentPage);
				loadPage(currentPage);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		com.pridelin.backkey.wtwallpaper.BackKey.Handler.onBack(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
