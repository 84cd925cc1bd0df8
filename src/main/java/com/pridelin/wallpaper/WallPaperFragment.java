/*
 * Shows a full-screen pager of wallpaper images and lets the user save, set, share, delete or
 * attach the current one to a contact. The host activity calls showWallpapers after the view
 * exists; that call sets mode, itemCount and savePath and builds the Volley ImageLoader. The
 * adapter then asks MainActivity for each page's image path by position and loads it into a
 * MyImageView2. Page roots are kept in pageViews by position, so the page listener and the save,
 * share and contact actions can find the current page. Saving goes through ImageSaver with
 * callbacks from createSaveCallback, and pendingPaths links a save to a later set-as-wallpaper.
 * releasePages undoes showWallpapers and gives control back to the activity's navigation.
 */
package com.pridelin.wallpaper;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.wallpaper.http.ResponseHandler;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.image.ImageSaver;
import com.pridelin.wallpaper.share.ShareUtils;
import com.pridelin.wallpaper.util.DialogUtils;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomEdgeEffectViewPager;
import com.pridelin.wallpaper.view.MyImageView2;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Hosted only by MainActivity, which it casts to in onCreate; handleBack and getTitle answer the
 * activity's back and title queries.
 */
public class WallPaperFragment extends Fragment implements MainActivity.BackHandler, MainActivity.TitleProvider {

	MainActivity activity;
	/**
	 * Holds at most one absolute path, written just before a save started from the set-wallpaper
	 * button. A save callback sets the wallpaper only if the saved file's path equals its first
	 * element, then clears it.
	 */
	private LinkedList<String> pendingPaths;

	private PopupWindow overflowMenu;
	private com.android.volley.RequestQueue requestQueue;
	 Dialog deleteDialog;
	private com.android.volley.toolbox.ImageLoader imageLoader = null;
	
	/**
	 * Static, so it is shared by every instance of this fragment; it is reassigned by the set
	 * button, page changes and sharing to the file that action works on.
	 */
	private static File currentFile;
	private static String lastSourcePath;
	
	ViewPager pager;
	/**
	 * Compared with "single" and "rolling", searched for "search", and passed back to
	 * MainActivity's getNavigationTitle and queryDownloadedTitle.
	 */
	String mode = "new";
	/**
	 * Page count reported by the adapter; the delete button decrements it and releasePages sets it
	 * to 0.
	 */
	int itemCount = 0;
	int position = 0;
	int lastPage = 0;
	/**
	 * Directory that saved wallpapers go to; chosen in showWallpapers from
	 * WallpaperConfig.wallpaperMode.
	 */
	String savePath;
	ArrayList<WallpaperItem> wallpapers;
	/**
	 * True when showWallpapers got mode "single" or "rolling". It hides the save button, picks the
	 * local overflow layout and makes set and share use the navigation path directly.
	 */
	boolean isSingle;
	WallpaperPagerAdapter pagerAdapter;
	DialogFragment shareDialog;
	MyImageView2 currentImage;
	Animation showAnimation;
	Animation hideAnimation;
	View rootView;
	View bottomBar;
	View saveButton;
	View setButton;
	/**
	 * Handles the popup from createOverflowMenu. The popup is dismissed before any action so it
	 * does not stay over the delete dialog or the contact chooser.
	 */
	OnClickListener overflowClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			overflowMenu.dismiss();
			switch (v.getId()) {
			case R.id.action_delete_image:
				// Built once and reused. The action_delete menu item builds the same dialog into
				// the same field, so whichever runs first creates it. Both buttons go to
				// actionClickListener.
				if (deleteDialog == null) {
					View child = LayoutInflater.from(activity).inflate(R.layout.dialog, null);
					((TextView) child.findViewById(R.id.message)).setText(R.string.ok_to_delete);
					child.findViewById(R.id.negativeButton).setOnClickListener(actionClickListener);
					((Button) child.findViewById(R.id.negativeButton)).setText(R.string.cancel);
					((Button) child.findViewById(R.id.positiveButton)).setText(R.string.ok);
					child.findViewById(R.id.positiveButton).setOnClickListener(actionClickListener);
					deleteDialog = DialogUtils.createDialog(activity, child);
				}
				deleteDialog.show();
				break;
			case R.id.action_image_set_contacts:
				assignToContact();
				break;
			default:
				break;
			}
		}
	};
	boolean isSearch;

	/**
	 * Registered in onCreateView and unregistered in onDestroy. After a successful setStream this
	 * broadcast is what dismisses the loading dialog, because setAsWallpaper dismisses it only
	 * when an IOException occurs.
	 */
	BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())) {
				Toast.makeText(activity,
						activity.getResources().getString(R.string.wallpaper_updated), Toast.LENGTH_SHORT)
						.show();
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Stored as the tag of each page root so destroyItem, onPageSelected and releasePages can
	 * cancel that page's pending image request.
	 */
	static class ViewHolder {
		com.android.volley.toolbox.ImageLoader.ImageContainer request;
	}

	/**
	 * getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged destroys and
	 * recreates every page. showWallpapers, the delete button and releasePages refresh the pager
	 * this way.
	 */
	class WallpaperPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Cancels an in-flight load before the page leaves the pager, so the request cannot
			// deliver into a removed view.
			ViewHolder holder = (ViewHolder) ((View) object).getTag();
			if (holder != null && holder.request != null) {
				holder.request.cancelRequest();
			}

			MyImageView2 view = (MyImageView2) ((View) object)
					.findViewById(R.id.wallpaper_preview);
			if (view != null) {
				clearImage(view);
			}

			// pageViews is keyed by adapter position, so removing the destroyed position keeps it
			// in step with the pages still in the container.
			pageViews.remove(position);
			container.removeView((View) object);
			System.gc();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The inner RelativeLayout is both added to the container and returned as the page
			// object, which is what lets isViewFromObject use an identity check.
			RelativeLayout view = (RelativeLayout) LayoutInflater
					.from(activity).inflate(R.layout.wallpaper_item, null)
					.findViewById(R.id.wallpaper_item);
			ViewHolder holder = new ViewHolder();
			view.setTag(holder);
			// Registered by position so onPageSelected, saveWallpaper, shareWallpaper and
			// assignToContact can look the page up with pager.getCurrentItem().
			pageViews.put(position, view);
			// The progress view stays visible until imageLoadListener hides it.
			view.findViewById(R.id.wallpaper_pro).setVisibility(View.VISIBLE);
			view.findViewById(R.id.wallpaper_error).setVisibility(View.GONE);

			MyImageView2 preview = (MyImageView2) view
					.findViewById(R.id.wallpaper_preview);
			// This local isSingle hides the field. The choice here rests on the WallpaperConfig
			// counters, and mode is consulted only when drawerSection is 1.
			boolean isSingle = false;
			// For example, drawerSection 1 with mode "single" gives single; any other section with
			// wallpaperMode 2 gives single; every other case gives false. Single previews are
			// center-cropped, and the rest use MATRIX so MyImageView2 can scale and pan them.
			if (WallpaperConfig.drawerSection.get() == 1) {
				isSingle = mode.equals("single");
			} else if (WallpaperConfig.wallpaperMode.get() == 2) {
                isSingle = true;
            }
			
			if (isSingle) {
				preview.setIsSingle(true);
				preview.setScaleType(ScaleType.CENTER_CROP);
			} else {
				preview.setIsSingle(false);
				preview.setScaleType(ScaleType.MATRIX);
			}
			preview.setScaleListener(scaleListener);
			container.addView(view, 0);
			// The title string is the image path or URL. It serves as the view tag, the stored uri
			// and the load key. When it is null no load starts and a toast reports the missing
			// path.
			String title = activity.getFragmentTitle(position);

			preview.setClickable(true);
			boolean isCurrent = position == pager.getCurrentItem();
			if (title != null && imageLoader != null) {
				preview.setTag(title);
				preview.setUri(title);
				// only the visible page starts loading right away
				if (isCurrent) {
					imageLoader.clearMemoryCache();
					System.gc();
					preview.setIsLoading(true);
					com.android.volley.toolbox.ImageLoader.ImageListener listener = com.android.volley.toolbox.ImageLoader.getImageListener(
							preview, 0, 0, false, imageLoadListener);
					// Kept in the holder so the request can be cancelled when the page is
					// destroyed or released.
					holder.request = imageLoader.get(preview, title, listener);
				} else {
					preview.setIsLoading(false);
				}
			} else {
				Toast.makeText(getActivity(), "找不到路径", Toast.LENGTH_SHORT)
						.show();
			}

			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	/**
	 * Runs when Volley puts a bitmap into a preview. It clears the memory cache again and hides
	 * the progress view, found through the preview's parent, which is the page root.
	 */
	com.android.volley.toolbox.ImageLoader.ImageSetListener imageLoadListener = new com.android.volley.toolbox.ImageLoader.ImageSetListener() {

		@Override
		public void onImageSet(boolean loaded, ImageView view,
				BitmapDrawable drawable) {
			imageLoader.clearMemoryCache();
			System.gc();
			View v = (View) view.getParent();
			View pro = v.findViewById(R.id.wallpaper_pro);
			if (pro != null) {
				pro.setVisibility(View.GONE);
			}

		}
	};
	HashMap<Integer, View> pageViews;
	Dialog loadingDialog;

	OnClickListener previewClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			CustomEdgeEffectViewPager pager = (CustomEdgeEffectViewPager) v;
			MyImageView2 imageView = (MyImageView2) pager.getChildAt(
					pager.getCurrentItem()).findViewById(R.id.wallpaper_preview);

		}
	};
	private final long unusedId = 0L;

	/**
	 * Serves the bottom bar's set and save buttons and the two buttons of the delete dialog.
	 */
	OnClickListener actionClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_wallpaper:
				// In single mode the navigation path is a local file and is set directly.
				// Otherwise the target is savePath plus the source's last path segment; for
				// example, source ".../img/42.jpg" with savePath D gives D/42.jpg. If that file
				// exists it is set at once; if not, it is saved first and set from the save
				// callback.
				if (isSingle) {
					if (activity.getNavigationTitle(mode,
							pager.getCurrentItem()) == null) {
						Toast.makeText(
								activity,
								activity.getResources().getString(
										R.string.file_no_exists),
								Toast.LENGTH_SHORT).show();
						return;
					}
					currentFile = new File(activity.getNavigationTitle(mode,
							pager.getCurrentItem()));
					if (currentFile.exists()) {
						if (loadingDialog == null) {
							loadingDialog = DialogUtils.createDialog(activity,
									R.layout.dialog_loading);
						}
						loadingDialog.show();
						setAsWallpaper(currentFile);
					} else {
						Toast.makeText(
								activity,
								activity.getResources().getString(
										R.string.file_no_exists),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String src = activity.getFragmentTitle(pager
							.getCurrentItem());
					String name = src.substring(src.lastIndexOf("/")+1);
					currentFile = new File(savePath + File.separatorChar
							+ name);

					if (currentFile.exists()) {
						setAsWallpaper(currentFile);
					} else {

						lastSourcePath = activity.getFragmentTitle(pager
								.getCurrentItem());
						// remember which file should become the wallpaper once saved
						synchronized (pendingPaths) {
							pendingPaths.clear();
							pendingPaths.add(currentFile.getAbsolutePath());
						}
						// The flags are setWallpaper true and showHint false, so no success toast
						// appears. Because setWallpaper is true, onFailed shows no failure toast
						// either; it only dismisses the dialog.
						saveWallpaper(createSaveCallback(true, false, false),
								createDownloadCallback(true));
					}
				}
				break;
			case R.id.save_wallpaper:

				// showHint true gives a success toast. saveWallpaper itself returns with an
				// already-saved toast when the target file exists.
				saveWallpaper(createSaveCallback(false, false, true),
						createDownloadCallback(false));
				break;
			case R.id.negativeButton:
				deleteDialog.dismiss();
				break;
			// Deletion happens only when queryDownloadedTitle returns a path; otherwise nothing
			// happens and the dialog stays open. The page count drops and the pager refreshes
			// before the MediaStore row is removed. The file itself is deleted on a new thread
			// after a 300 ms pause.
			case R.id.positiveButton:
				String path = activity.queryDownloadedTitle(mode,
						pager.getCurrentItem());
				if (path != null) {
					itemCount--;
					pagerAdapter.notifyDataSetChanged();
					getActivity().getContentResolver().delete(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?",
							new String[] { path });
					deleteDialog.dismiss();
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							new File(path).delete();

						}
					}).start();
				}

				break;

			}

		}
	};

	/**
	 * Implemented by scaleListener below, which each preview gets in instantiateItem. A scale
	 * change records that view as currentImage, and a single tap toggles the bars.
	 */
	public interface ScaleListener {
		public void onScaleChanged(MyImageView2 view, float scale);

		public void onSingleTap();

	}

	/**
	 * Enabling sets FLAG_FULLSCREEN. Disabling clears that bit through the window attributes and
	 * also clears FLAG_LAYOUT_NO_LIMITS.
	 */
	private void setFullscreen(boolean enable) {
		if (enable) {
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			Window win = activity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			winParams.flags &= ~bits;
			win.setAttributes(winParams);
			win.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * onStart shows the loading dialog. On success the file is handed to the media scanner, a
	 * success toast is shown, and with setWallpaper the file is set if it matches pendingPaths.
	 * Any exception in that path deletes the file. Failure shows a toast only when not setting a
	 * wallpaper, and always dismisses the dialog.
	 */
	private ResponseHandler createDownloadCallback(final boolean setWallpaper) {

		return new ResponseHandler(1, null) {

			@Override
			public void onStart() {
				loadingDialog.show();
				super.onStart();
			}

			@Override
			public void onFailure(Throwable error, int statusCode, String content) {
				if (!setWallpaper) {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.save_wallpaper_faile),
							Toast.LENGTH_SHORT).show();
				}
				loadingDialog.dismiss();
				super.onFailure(error, statusCode, content);
			}

			@Override
			public void onSuccess(Object response) {
				File file = (File) response;

				try {
					Uri uri = Uri.parse("file://" + file.getAbsolutePath());
					getActivity().sendBroadcast(
							new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					String p = activity.getFragmentTitle(pager
							.getCurrentItem());
					loadingDialog.dismiss();
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.save_wallpaper_success),
							Toast.LENGTH_SHORT).show();
					if (setWallpaper) {
						// Synchronized on pendingPaths, as is the write in the set-button handler.
						synchronized (pendingPaths) {
							String item = pendingPaths.get(0);
							 if (file.getAbsolutePath().equals(item)) {
								 setAsWallpaper(file);
							 pendingPaths.clear();
							}

						}
					}
				} catch (Exception e) {
					file.delete();
				}
				super.onSuccess(response);
			}

			@Override
			public boolean getAutoRetry() {
				return super.getAutoRetry();
			}

			@Override
			public void onProgress(long sent, long total) {
				super.onProgress(sent, total);
			}

		};
	}

	/**
	 * Only onPageSelected does work. It records the index, zooms a previously enlarged image back
	 * to scale 1, starts the image load for the new page if needed, and recomputes currentFile.
	 */
	OnPageChangeListener pageListener = new OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int index) {
			View child = pager.getChildAt(index);
			View view = pageViews.get(index);
			position = index;
			// currentImage is the last preview whose scale changed, so this resets the page being
			// left, not the new one.
			if (currentImage != null && currentImage.getScale() > 1) {
				currentImage.animateZoomToCenter(1f);
			}

			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				MyImageView2 preview = (MyImageView2) view
						.findViewById(R.id.wallpaper_preview);
				// A preview that is already loading or loaded is not fetched again. Its uri was
				// stored in instantiateItem, so the same key is used for the load.
				if (preview != null && !preview.getIsLoading()) {
					imageLoader.clearMemoryCache();
					System.gc();
					preview.setIsLoading(true);
					preview.setTag(preview.getUri());
					com.android.volley.toolbox.ImageLoader.ImageListener listener = com.android.volley.toolbox.ImageLoader
							.getImageListener(preview, 0, 0, false, imageLoadListener);
					holder.request = imageLoader.get(preview, preview.getUri(),
							listener);
				}
			}

			String name = activity.getFragmentTitle(index);
			// Points currentFile at where a save of this page would write; for example, name
			// ".../a/7.jpg" gives savePath/7.jpg.
			if (name != null) {
				String fileName = name.substring(name.lastIndexOf("/")+1);
				currentFile = new File(savePath + File.separatorChar
						+ fileName);
			}

			if (isSingle) {
				bottomBar.findViewById(R.id.save_wallpaper).setVisibility(
						View.GONE);
				bottomBar.findViewById(R.id.center_line).setVisibility(
						View.GONE);
			}

			if (index == itemCount - 1) {
				if (loadingDialog == null)
					;
				if (isSingle)
					;

			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * pageViews and pendingPaths are created here, before onCreateView, so the adapter and
	 * listeners always find them non-null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		pageViews = new HashMap<Integer, View>();
		pendingPaths = new LinkedList<String>();

	}

	/**
	 * Builds the pager and bottom bar and wires the action buttons. It creates the loading dialog
	 * and registers the wallpaper receiver. The 8 dp page margin is converted to pixels; at
	 * density 2.0 it is 16 px.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wallpaper_slide, null);
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		bottomBar = rootView.findViewById(R.id.bottom);
		saveButton = rootView.findViewById(R.id.save_wallpaper);
		setButton = rootView.findViewById(R.id.set_wallpaper);
		wallpapers = new ArrayList<WallpaperItem>();
		pagerAdapter = new WallpaperPagerAdapter();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, metrics));
		pager.setAdapter(pagerAdapter);
		saveButton.setOnClickListener(actionClickListener);
		setButton.setOnClickListener(actionClickListener);
		pager.setOnPageChangeListener(pageListener);

		loadingDialog = DialogUtils.createDialog(activity,
				R.layout.dialog_loading);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
		activity.registerReceiver(wallpaperReceiver, filter);

		setHasOptionsMenu(true);
		Log.i(WallPaperFragment.class.getSimpleName(), "onCreateView: ");
		return rootView;
	}
    
	/**
	 * Called by the activity to show itemCount pages, starting at itemPosition; -1 leaves the
	 * current item as it is. It needs onCreateView to have run, because it uses pagerAdapter,
	 * pager and bottomBar.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showWallpapers(String mode, int itemCount, int itemPosition) {

		if (requestQueue == null) {
            // The queue and the ImageLoader are built once, on the first call, and reused on later
            // calls.
            requestQueue = activity.getImageCache();
		}

		if (imageLoader == null) {
            imageLoader = new com.android.volley.toolbox.ImageLoader(requestQueue,
                    ((MainActivity) getActivity()).getBitmapCache(),activity.getResources());
        }
        imageLoader.clearMemoryCache();
        System.gc();
		setFullscreen(true);
		// The directory choice follows the same wallpaperMode == 1 test that doubles the
		// wallpaper width in setAsWallpaper.
		savePath = WallpaperConfig.wallpaperMode.get() == 1 ? StorageUtils.wallpaperX2Dir
				: StorageUtils.wallpaperX1Dir;

		// mode and itemCount are set before notifyDataSetChanged, so the recreated pages use the
		// new count and mode.
		this.mode = mode;

		this.itemCount = itemCount;

		pagerAdapter.notifyDataSetChanged();
		if (itemPosition != -1) {
			this.position = itemPosition;
			pager.setCurrentItem(itemPosition, false);
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		// isSingle is recomputed on every call, and the save button and divider are shown or
		// hidden to match.
		isSingle = mode.equals("single") || mode.equals("rolling");
		isSearch = mode.contains("search");

		if (isSingle) {
			bottomBar.findViewById(R.id.save_wallpaper).setVisibility(View.GONE);
			bottomBar.findViewById(R.id.center_line).setVisibility(View.GONE);
		}else {
			bottomBar.findViewById(R.id.save_wallpaper).setVisibility(View.VISIBLE);
			bottomBar.findViewById(R.id.center_line).setVisibility(View.VISIBLE);
		}
	
		
	}

	/**
	 * Branches on the action bar's current visibility. Hiding starts the slide-out and marks the
	 * bar GONE at once; showing makes it VISIBLE first so the slide-in animation can be seen.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void toggleBars() {
		if (activity.getSupportActionBar().isShowing()) {
			activity.getSupportActionBar().hide();
			Animation animation = getBarAnimation(false);
			bottomBar.startAnimation(animation);
			bottomBar.setVisibility(View.GONE);

		} else {
			activity.getSupportActionBar().show();
			bottomBar.setVisibility(View.VISIBLE);
			Animation animation = getBarAnimation(true);
			bottomBar.startAnimation(animation);

		}
	}

	/**
	 * true runs the hide branch and false the show branch; releasePages passes false to bring both
	 * bars back when leaving the pager.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setBarsVisible(boolean visible) {
		if (visible) {
			activity.getSupportActionBar().hide();
			Animation animation = getBarAnimation(false);
			bottomBar.startAnimation(animation);
			bottomBar.setVisibility(View.GONE);

		} else {
			activity.getSupportActionBar().show();
			bottomBar.setVisibility(View.VISIBLE);
			Animation animation = getBarAnimation(true);
			bottomBar.startAnimation(animation);

		}
	}

	/**
	 * Each animation is loaded once, on first use, and then kept in its field.
	 */
	private Animation getBarAnimation(boolean visible) {
		Animation animation;
		if (visible) {
			if (showAnimation == null) {
				showAnimation = AnimationUtils.loadAnimation(activity,
						R.anim.bottom_in);
			}
			animation = showAnimation;
		} else {
			if (hideAnimation == null) {
				hideAnimation = AnimationUtils.loadAnimation(activity,
						R.anim.bottom_out);
			}
			animation = hideAnimation;
		}
		return animation;
	}

	/**
	 * Inflates the menu, then replaces the share and more icons with raw resources drawn at 24 by
	 * 24.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.menu_2_v9, menu);

		MenuIconHelper.setMenuIcon(getActivity(), menu.findItem(R.id.action_share),
				R.raw.ic_share_24px, 24, 24);
		MenuIconHelper.setMenuIcon(getActivity(), menu.findItem(R.id.action_more),
				R.raw.ic_more_24px, 24, 24);

	}



	/**
	 * Builds a new popup on every call. The layout depends on isSingle, and both layouts must
	 * contain the two action ids because their lookups are dereferenced. The empty BitmapDrawable
	 * background is what lets PopupWindow dismiss on outside touches.
	 */
	private void createOverflowMenu() {
		overflowMenu = new PopupWindow(getActivity());
		View view;
		if (isSingle) {
			view = LayoutInflater.from(getActivity()).inflate(
					R.layout.image_action_overflow_menu_local, null);
		} else {
			view = LayoutInflater.from(getActivity()).inflate(
					R.layout.image_action_overflow_menu, null);
		}
		view.findViewById(R.id.action_delete_image).setOnClickListener(
				overflowClickListener);
		view.findViewById(R.id.action_image_set_contacts).setOnClickListener(
				overflowClickListener);

		overflowMenu.setContentView(view);
		overflowMenu.setWidth(LayoutParams.WRAP_CONTENT);
		overflowMenu.setHeight(LayoutParams.WRAP_CONTENT);
		overflowMenu.setFocusable(true);
		overflowMenu.setBackgroundDrawable(new BitmapDrawable());
		overflowMenu.setOutsideTouchable(true);
	}

	/**
	 * Works on the current page. If the target file already exists, it shows a toast and returns
	 * without calling the callback. If the preview has no drawable yet, it does nothing, so the
	 * loading dialog is shown only when a save really starts.
	 */
	private void saveWallpaper(ImageSaver.SaveCallback callback,
			ResponseHandler responseHandler) {
		View child = pageViews.get(pager.getCurrentItem());

		if (child != null) {
			ImageView error = (ImageView) child
					.findViewById(R.id.wallpaper_error);
			MyImageView2 imageview = (MyImageView2) child
					.findViewById(R.id.wallpaper_preview);
			WallpaperItem item = activity.getFragmentItem(pager
					.getCurrentItem());
			String src = activity.getFragmentTitle(pager.getCurrentItem());
			// The target name is the source's last path segment; for example, ".../img/15.jpg"
			// gives savePath/15.jpg.
			String fileName = src.substring(src.lastIndexOf("/")+1);
			File file = new File(savePath + File.separatorChar +fileName);
			if (file.exists()) {
				Toast.makeText(activity,
						activity.getResources().getString(R.string.file_had_saved),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (imageview.getDrawable() != null) {
				loadingDialog.show();
				ImageSaver.saveNamed(imageview, callback,
						savePath + File.separatorChar + fileName, item.name);
			}
		}
	}

	/**
	 * Streams the file into WallpaperManager with suggested dimensions. The screen_type preference
	 * is written as 2, then overwritten with 1 whenever the width is doubled. For a 1080x1920
	 * screen in a doubled case, it suggests 2160x1920. The stream is closed in finally whether or
	 * not setStream fails.
	 */
	private void setAsWallpaper(File file) {

		WallpaperManager manager = WallpaperManager.getInstance(activity);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			int width = WallpaperConfig.getScreenWidth(activity);
			int height = WallpaperConfig.getScreenHeight(activity);
			SharedPreferences sp = activity.getSharedPreferences("screen_type",
					Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			int type = 2;
			edit.putInt("screen_type", type).commit();
			// scrolling wallpapers are twice the screen width
			if (!isSingle) {
				if (WallpaperConfig.wallpaperMode.get() == 1) {
					width *= 2;
					type = 1;
					edit.putInt("screen_type", type).commit();
				}
			} else {
				if (mode.equals("rolling")) {
					width *= 2;
					type = 1;
					edit.putInt("screen_type", type).commit();
				}
			}

			manager.suggestDesiredDimensions(width, height);
			manager.setStream(fis);

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.set_wallpaper_faile, Toast.LENGTH_SHORT).show();
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Requires mounted storage and a loaded drawable on the current page. The image is written as
	 * <name>.jpg into the Volley disk cache's directory, and the save callback then opens the
	 * contacts app's attach action.
	 */
	private void assignToContact() {
		if (!StorageUtils.isStorageReady()) {
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.sdcard_not_mounted), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		View v = pageViews.get(pager.getCurrentItem());

		MyImageView2 view = (MyImageView2) v
				.findViewById(R.id.wallpaper_preview);
		if (view.getDrawable() != null) {
			String path = activity.getFragmentTitle(pager.getCurrentItem());
			com.android.volley.toolbox.DiskBasedCache cache = requestQueue.getCache();
			File cacheFile = cache.getFileForKey(path);
			// The path needs a "." after its last "/", because both indexes are passed to
			// substring; for example, ".../img/77.png" gives "77".
			String cacheName = path.substring(path.lastIndexOf("/")+1,path.lastIndexOf("."));
			File copiedFile = new File(cacheFile.getParentFile()
					.getAbsolutePath()
					+ "/"
					+ cacheName
					+ ".jpg");
			loadingDialog.show();
			ImageSaver.save(view,
					createSaveCallback(false, true, false),
					copiedFile.getAbsolutePath());

		}
	}

	/**
	 * Picks the file to share in a fixed order: the copy in savePath, then a .jpg already in the
	 * Volley cache directory, then a fresh save of the current drawable there. Each branch appends
	 * the share link to the text.
	 */
	private void shareWallpaper() {

		if (!StorageUtils.isStorageReady()) {
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.sdcard_not_mounted), Toast.LENGTH_SHORT)
					.show();
			return;
		}


        WallpaperItem item = activity.getFragmentItem(pager
                .getCurrentItem());
        String path = activity.getFragmentTitle(pager.getCurrentItem());
        String shareUrl = activity.getResources().getString(
                R.string.share_wallpaper_target_url);
        // The link template gets item.name in place of "[id]" only when the name is all digits;
        // "305" is substituted, while a null or non-numeric name takes the fixed fallback link. An
        // empty name also matches the pattern.
        if(item.name == null){
            shareUrl = " http://app.example/view/4182.htm ";
        } else if (! Pattern.compile("^[0-9]*$").matcher(item.name).find()) {
            shareUrl = " http://app.example/view/4182.htm ";
        } else {
            shareUrl = shareUrl.replace("[id]", item.name);
        }
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        currentFile = new File(savePath + File.separatorChar
                + fileName);

        if (currentFile.exists()) {
            shareDialog = ShareUtils.showShareDialog(
                    activity,
                    getChildFragmentManager(),
                    currentFile,
                    getString(R.string.weibo_subject),
                    getString(R.string.weibo_content) + shareUrl);
            return;
        } else {
            com.android.volley.toolbox.DiskBasedCache cache = requestQueue.getCache();
            File cacheFile = cache.getFileForKey(path);
            String cacheName = path.substring(path.lastIndexOf("/")+1,path.lastIndexOf("."));
            File copiedFile = new File(cacheFile.getParentFile()
                    .getAbsolutePath()
                    + "/"
                    + cacheName
                    + ".jpg");
            if (copiedFile.exists()) {
                shareDialog = ShareUtils.showShareDialog(
                        activity,
                        getChildFragmentManager(),
                        copiedFile,
                        getString(R.string.weibo_subject),
                        getString(R.string.weibo_content) + shareUrl);
                return;
            } else {
                View v = pageViews.get(pager.getCurrentItem());
                MyImageView2 view = (MyImageView2) v
                        .findViewById(R.id.wallpaper_preview);
                // With no drawable loaded yet, nothing happens and no dialog is shown.
                if (view.getDrawable() != null) {
                    loadingDialog.show();
                    final String targetUrl = shareUrl;
                    ImageSaver.save(view,
                            new ImageSaver.SaveCallback() {

                                @Override
                                public void onSaved(File file) {
                                    shareDialog = ShareUtils.showShareDialog(
                                            activity,
                                            getChildFragmentManager(),
                                            file,
                                            getString(R.string.weibo_subject), getString(R.string.weibo_content) + targetUrl);
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onFailed() {
                                    loadingDialog.dismiss();
                                }
                            }, copiedFile.getAbsolutePath());
                }
            }
        }
	}

	/**
	 * setWallpaper, assignContacts and showHint choose what happens after a save: set the
	 * wallpaper, attach to a contact, or show a success toast. onFailed shows a toast only when
	 * not setting a wallpaper.
	 */
	private ImageSaver.SaveCallback createSaveCallback(final boolean setWallpaper, final boolean assignContacts, final boolean showHint) {
		return new ImageSaver.SaveCallback() {

			@Override
			public void onSaved(final File file) {
				try {
					loadingDialog.dismiss();
					Uri uri = Uri.parse("file://" + file.getAbsolutePath());
					getActivity().sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									uri));

					String p = activity.getFragmentTitle(pager
							.getCurrentItem());
					loadingDialog.dismiss();
					if (showHint) {
						Toast.makeText(
								activity,
								activity.getResources().getString(
										R.string.save_wallpaper_success),
								Toast.LENGTH_SHORT).show();
                    }
					if (setWallpaper) {
						// If pendingPaths is empty, get(0) throws, and the catch below deletes the
						// file that was just saved.
						String item = pendingPaths.get(0);
						if (file.getAbsolutePath().equals(item)) {
							setAsWallpaper(file);
							pendingPaths.clear();
						}
					}
					
					if (assignContacts) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						// Restricted to the contacts package; if that activity is missing, a toast
						// is shown instead.
						intent.setPackage("com.android.contacts");
						intent.setDataAndType(Uri.parse("file://"+file.getAbsolutePath()),
								"image/*");
						intent.putExtra("mimeType", "image/*");
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(activity, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
						}
                    }
				} catch (Exception e) {
					// Any exception after saving deletes the written file, so a partly handled
					// save leaves no file behind.
					file.delete();
				}
			}

			@Override
			public void onFailed() {
				if (!setWallpaper) {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.save_wallpaper_faile),
							Toast.LENGTH_SHORT).show();
				}
				loadingDialog.dismiss();
			}
		};
	}

	/**
	 * Cases that break, rather than return, fall through to the superclass call, and its result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        WallpaperItem wallpaperItem;
        String showUrl;
        String shareUrl;
		switch (item.getItemId()) {

		case android.R.id.home:
			releasePages();
			return true;
        case R.id.action_share:
            // In single mode the navigation path is shared as it is, with the same all-digits rule
            // for the link as in shareWallpaper.
            if (isSingle == true) {
                if (activity.getNavigationTitle(mode, pager.getCurrentItem()) == null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.file_no_exists), Toast.LENGTH_SHORT).show();
                    break;
                }
                wallpaperItem = activity.getFragmentItem(pager
                        .getCurrentItem());
                showUrl = activity.getResources().getString(
                        R.string.share_wallpaper_target_url);
                shareUrl = " http://app.example/view/4182.htm ";
                if (wallpaperItem.name != null) {
                    if (Pattern.compile("^[0-9]*$").matcher(wallpaperItem.name).find()) {
                        shareUrl = showUrl;
                        shareUrl = shareUrl.replace("[id]", wallpaperItem.name);
                    }
                }
                currentFile = new File(activity.getNavigationTitle(
                        mode, pager.getCurrentItem()));
                shareDialog = ShareUtils.showShareDialog(
                        activity,
                        getChildFragmentManager(),
                        currentFile,
                        getString(R.string.weibo_subject),
                        getString(R.string.weibo_content) + shareUrl);
            } else {
                shareWallpaper();
            }
            break;
		case R.id.action_delete:
			if (deleteDialog == null) {
				View child = LayoutInflater.from(activity).inflate(R.layout.dialog, null);
				((TextView) child.findViewById(R.id.message)).setText(R.string.ok_to_delete);
				child.findViewById(R.id.negativeButton).setOnClickListener(actionClickListener);
				((Button) child.findViewById(R.id.negativeButton)).setText(R.string.cancel);
				((Button) child.findViewById(R.id.positiveButton)).setText(R.string.ok);
				child.findViewById(R.id.positiveButton).setOnClickListener(actionClickListener);
				deleteDialog = DialogUtils.createDialog(activity, child);
			}
			deleteDialog.show();

			break;
        case R.id.action_set_contacts:
            assignToContact();
			return true;
		case R.id.action_more:
			createOverflowMenu();
			// The popup is anchored to the top-right, below the action bar, at its height plus the
			// popupmenu_yoff dimension.
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
			int actionbarHeight = ((MainActivity)getActivity()).getSupportActionBar().getHeight();
			overflowMenu.showAtLocation(pager,
					Gravity.TOP | Gravity.RIGHT,
					0,
					actionbarHeight + getResources().getDimensionPixelOffset(R.dimen.popupmenu_yoff));
			return true;

		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Leaves the viewer: it restores the window and bars, cancels requests and clears images. It
	 * empties pageViews, shows the activity's navigation, then sets itemCount to 0 and refreshes,
	 * so the pager shows no pages until showWallpapers runs again.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void releasePages() {
		setFullscreen(false);
		setBarsVisible(false);
		MyImageView2 preview;
		for (Map.Entry<Integer, View> entry : pageViews.entrySet()) {
			View child = entry.getValue();
			ViewHolder holder = (ViewHolder) child.getTag();
			if (holder != null && holder.request != null) {
				holder.request.cancelRequest();
			}
			preview = (MyImageView2) child
					.findViewById(R.id.wallpaper_preview);
			preview.setCancel(true);
			clearImage(preview);
		}
		pageViews.clear();
		imageLoader.clearMemoryCache();
        System.gc();
		activity.showNavigation();

		pager.removeAllViewsInLayout();

		itemCount = 0;

		pagerAdapter.notifyDataSetChanged();

	}

	/**
	 * Unregisters the receiver added in onCreateView and clears the image of every page still
	 * recorded in pageViews.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(wallpaperReceiver);
		pager.removeAllViewsInLayout();
		MyImageView2 preview;
		for (Map.Entry<Integer, View> entry : pageViews.entrySet()) {
			View child = entry.getValue();

			preview = (MyImageView2) child
					.findViewById(R.id.wallpaper_preview);
			preview.setCancel(true);
			clearImage(preview);
		}
		pageViews.clear();

	}

	private void clearImage(ImageView view) {
		view.setImageDrawable(null);
	}

	/**
	 * Claims back only while the fragment is visible, and each press does one step: close the
	 * share dialog, otherwise zoom an enlarged image back to 1, otherwise release the pages.
	 */
	@Override
	public boolean handleBack() {
		boolean ret = false;
		if (isVisible()) {
			ret = true;
			if (shareDialog != null && shareDialog.isVisible()) {
				shareDialog.dismiss();
			} else if (currentImage != null && currentImage.getScale() > 1) {
				currentImage.animateZoomToCenter(1f);
			} else {
				releasePages();
			}
		}
		return ret;
	}

	@Override
	public String getTitle() {
		return "";
	}

	/**
	 * Passed to every preview in instantiateItem, so currentImage always refers to the last
	 * preview that was scaled.
	 */
	private ScaleListener scaleListener = new ScaleListener() {

		@Override
		public void onScaleChanged(MyImageView2 view, float scale) {
			currentImage = view;
		}

		@Override
		public void onSingleTap() {
			toggleBars();
		}
	};
}
