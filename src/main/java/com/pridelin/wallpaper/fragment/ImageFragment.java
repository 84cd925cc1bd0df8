/*
 * Shows one wallpaper in a preview view and lets the user save it, save a copy, share it or set it
 * as the wallpaper. onResume reads the URL and the single/scrolling flag that newInstance stored,
 * picks the save directory and starts a Volley image load. The load listener hides the progress
 * bar and sets imageLoaded. The action methods then branch on imageLoaded and isLocalFile: a local
 * path is used directly, a decoded image is written out through ImageSaver, and anything else is
 * downloaded through AsyncHttpClient. Both save routes end in callbacks that request a media scan
 * and can then apply the file as the wallpaper.
 */
package com.pridelin.wallpaper.fragment;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.WallPaperFragment;
import com.pridelin.wallpaper.image.ImageSaver;
import com.pridelin.wallpaper.http.AsyncHttpClient;
import com.pridelin.wallpaper.http.DownloadRequest;
import com.pridelin.wallpaper.http.ResponseHandler;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.view.MyImageView2;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageFragment extends Fragment {

	MainActivity activity;
	private String imageUrl;
	/**
	 * True selects the wallpaperX2Dir directory, CENTER_CROP scaling and a wallpaper one screen
	 * wide; false selects a scrolling wallpaper twice the screen width.
	 */
	private boolean isSingle = false;
	private boolean isLocalFile = false;
	private String saveDirectory;
	private RequestQueue requestQueue;
	private AsyncHttpClient downloader;
	private DownloadRequest downloadRequest;

	MyImageView2 previewImage;
	ImageLoader imageLoader;
	ImageLoader.ImageContainer imageContainer;
	ProgressBar progressBar;

	/**
	 * Set once the Volley listener reports back. Until then saveWallpaper and setWallpaper fall
	 * back to downloading, and saveCopy and share do nothing for remote images.
	 */
	private boolean imageLoaded = false;
	Fragment parentFragment;

	/**
	 * The arguments are read in onResume, not onCreate, so they are applied again on every resume.
	 */
	public static ImageFragment newInstance(String url, boolean isSingle) {
		ImageFragment fragment = new ImageFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_single", isSingle);
		bundle.putString("image_url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be MainActivity, because its shared request queue and bitmap cache back
		// this fragment's ImageLoader.
		activity = (MainActivity) getActivity();
		requestQueue = activity.getImageCache();
		imageLoader = new ImageLoader(requestQueue,
				activity.getBitmapCache(), activity.getResources());
		parentFragment = getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wallpaper_item, null);
		previewImage = (MyImageView2) view
				.findViewById(R.id.wallpaper_preview);
		progressBar = (ProgressBar) view.findViewById(R.id.wallpaper_pro);
		previewImage.setScaleListener(scaleListener);
		return view;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the pending load and dropping the drawable frees the bitmap while the page is
		// paused; onResume loads it again.
		if (imageContainer != null) {
			imageContainer.cancelRequest();
		}
		previewImage.setImageDrawable(null);
	}

	@Override
	public void onResume() {
		super.onPause();

		Bundle bundle = getArguments();
		isSingle = bundle.getBoolean("is_single");
		imageUrl = bundle.getString("image_url");
		saveDirectory = isSingle ? StorageUtils.wallpaperX2Dir
				: StorageUtils.wallpaperX1Dir;
		isLocalFile = !imageUrl.startsWith("http://");
		previewImage.setClickable(true);
		previewImage.setTag(imageUrl);
		previewImage.setUri(imageUrl);
		
		// Single wallpapers are cropped to fill the view, while scrolling ones use MATRIX so the
		// view's own matrix places them.
		if (isSingle) {
			previewImage.setIsSingle(true);
			previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			previewImage.setIsSingle(false);
			previewImage.setScaleType(ImageView.ScaleType.MATRIX);
		}

		// imageLoadListener is passed in so that Volley's completion comes back here and sets
		// imageLoaded.
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(
				previewImage, 0, R.color.thumb_loading, false,
				imageLoadListener);
		imageContainer = imageLoader.get(previewImage, imageUrl,
				listener);

	}

	ImageLoader.ImageSetListener imageLoadListener = new ImageLoader.ImageSetListener() {
		@Override
		public void onImageSet(boolean loaded, ImageView view,
				BitmapDrawable drawable) {
			// The progress bar is hidden and imageLoaded is set to true whether or not the load
			// succeeded; only a successful load clears the loader's memory cache.
			if (loaded) {
				imageLoader.clearMemoryCache();
			}
			System.gc();
			progressBar.setVisibility(View.GONE);
			imageLoaded = true;
		}
	};


	/**
	 * The file is written to getLocalPath, from the shown bitmap if it has loaded or else by
	 * downloading imageUrl. Neither route applies it as the wallpaper, because the callbacks get
	 * false.
	 */
	public void saveWallpaper() {
		if (imageLoaded) {
			progressBar.setVisibility(View.VISIBLE);
			ImageSaver.save(previewImage, createLocalSaveCallback(false, false),
					getLocalPath());
		} else {
			downloadImage(imageUrl, getLocalPath(),
					createDownloadCallback(false));
		}
	}

	/**
	 * Only remote images that are already decoded are copied.
	 */
	public void saveCopy() {
		if (!isLocalFile && imageLoaded) {
			progressBar.setVisibility(View.VISIBLE);
			ImageSaver.save(previewImage, createLocalSaveCallback(false, true), getLocalPath());
		}
	}

	/**
	 * Local files are applied directly. Remote images are first written to getLocalPath and
	 * applied in the callback, which is built with true.
	 */
	public void setWallpaper() {
		if (isLocalFile) {
			setAsWallpaper(new File(imageUrl));
		} else if (imageLoaded) {
			progressBar.setVisibility(View.VISIBLE);
			ImageSaver.save(previewImage, createLocalSaveCallback(true, false),
					getLocalPath());
		} else {
			downloadImage(imageUrl, getLocalPath(), createDownloadCallback(true));
		}
	}

	public void share() {
		// Storage is checked first because a remote image has to be written to external storage
		// before another app can receive it.
		if (!StorageUtils.isStorageReady()) {
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.sdcard_not_mounted), Toast.LENGTH_SHORT)
					.show();
		} else if (isLocalFile) {
			shareFile(new File(imageUrl));
		} else if (imageLoaded) {
			progressBar.setVisibility(View.VISIBLE);
			ImageSaver.save(previewImage, new ImageSaver.SaveCallback() {
				@Override
				public void onSaved(File file) {
					progressBar.setVisibility(View.GONE);
					shareFile(file);
				}

				@Override
				public void onFailed() {
					progressBar.setVisibility(View.GONE);
				}
			}, getLocalPath());
		}
	}

	/**
	 * The screen_type preference is set to 2, then to 1 for scrolling wallpapers. On a screen 1080
	 * pixels wide, a scrolling wallpaper asks for 2160 pixels by the screen height. An IOException
	 * from opening the file or setting the stream is only printed.
	 */
	private void setAsWallpaper(File file) {
		try {
			WallpaperManager manager = WallpaperManager
					.getInstance(activity);
			manager.setStream(new FileInputStream(file));
			int width = WallpaperConfig.getScreenWidth(activity);
			int height = WallpaperConfig
					.getScreenHeight(activity);
			SharedPreferences preferences = activity
					.getSharedPreferences("screen_type", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("screen_type", 2).commit();
			if (!isSingle) {
				// scrolling wallpapers span two screens
				width = 2 * width;
				editor.putInt("screen_type", 1).commit();
			}
			manager.suggestDesiredDimensions(width, height);
			manager.setStream(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void shareFile(File file) {
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setPackage("com.android.contacts");
		intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
				"image/*");
		intent.putExtra("mimeType", "image/*");

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, R.string.no_way_to_share,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The client is created on first use and then reused. A null URL does nothing, and unmounted
	 * storage shows a toast instead of starting the download.
	 */
	private void downloadImage(String url, String localPath,
			ResponseHandler callback) {
		if (downloader == null) {
			downloader = new AsyncHttpClient();
		}
		if (url != null) {
			if (StorageUtils.isStorageReady()) {
				downloadRequest = downloader.download(url, localPath,
						true, callback);
			} else {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.sdcard_not_mounted),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The file name is everything after the last slash, so an imageUrl ending in "/a/b.jpg" with
	 * isSingle true gives wallpaperX2Dir + "/b.jpg". A URL with no slash keeps its whole text,
	 * because lastIndexOf returns -1 and the substring starts at 0.
	 */
	private String getLocalPath() {
		String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		return saveDirectory + File.separatorChar + fileName;
	}

	/**
	 * The flag decides whether the downloaded file is applied as the wallpaper after the success
	 * toast.
	 */
	private ResponseHandler createDownloadCallback(
			final boolean setAsWallpaperAfterDownload) {
		return new ResponseHandler(1,
				null) {

			@Override
			public void onStart() {
				progressBar.setVisibility(View.VISIBLE);
				super.onStart();
			}

			@Override
			public void onFailure(Throwable error, int errorCode, String desc) {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.save_wallpaper_faile),
						Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
				super.onFailure(error, errorCode, desc);
			}

			@Override
			public void onSuccess(Object response) {
				// The response must be the downloaded File. The scan broadcast makes it visible to
				// media apps. If any step here throws, the file is deleted, and super.onSuccess
				// still runs.
				File localFile = ((File) response);
				try {
					Uri uri = Uri.parse("file://"
							+ localFile.getAbsolutePath());
					getActivity().sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									uri));

					progressBar.setVisibility(View.GONE);
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.save_wallpaper_success),
							Toast.LENGTH_SHORT).show();
					if (setAsWallpaperAfterDownload) {
						setAsWallpaper(localFile);
					}
				} catch (Exception e) {
					localFile.delete();
				}
				super.onSuccess(response);
			}
		};
	}

	/**
	 * Runs the same success steps as the download callback, but an exception here leaves the file
	 * in place and shows nothing.
	 */
	private ImageSaver.SaveCallback createLocalSaveCallback(
			final boolean setAsWallpaper, final boolean saveAsCopy) {
		return new ImageSaver.SaveCallback() {

			@Override
			public void onSaved(File localFile) {
				progressBar.setVisibility(View.GONE);
				try {
					Uri uri = Uri.parse("file://"
							+ localFile.getAbsolutePath());
					getActivity().sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									uri));

					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.save_wallpaper_success),
							Toast.LENGTH_SHORT).show();

					if (setAsWallpaper) {
						setAsWallpaper(localFile);
					}

					if (saveAsCopy) {
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailed() {
				progressBar.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * The preview view requires this listener; both events are ignored here.
	 */
	WallPaperFragment.ScaleListener scaleListener = new WallPaperFragment.ScaleListener() {

		@Override
		public void onScaleChanged(MyImageView2 preview, float newScale) {
		}

		@Override
		public void onSingleTap() {
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same cleanup as onPause, so a load still pending when the fragment is destroyed is
		// cancelled.
		if (imageContainer != null) {
			imageContainer.cancelRequest();
		}
		previewImage.setImageDrawable(null);
	}
}
