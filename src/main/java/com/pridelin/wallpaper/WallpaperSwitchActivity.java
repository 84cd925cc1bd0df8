/*
 * Switches to a different wallpaper each time the activity starts. The "screen_type" preference
 * picks the source. Values 1 and 2 pick a local folder of saved images; it is listed on a worker
 * thread, and the handler then sets a random file other than the last one used. Any other value
 * picks favorite colors from ColorProvider and applies the row after the one marked as current. A
 * static busy flag stops a second launch from starting a switch while one is running. Each path
 * clears the flag when it ends.
 */
package com.pridelin.wallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pridelin.wallpaper.provider.ColorProvider;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wtwallpaper.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class WallpaperSwitchActivity extends Activity {

	private String folderPath;
	private Context context;
	private String[] files;
	/**
	 * Static, so every instance shares it. A launch that finds it true skips the switch and goes
	 * straight to finish().
	 */
	private static boolean isBusy = false;

	/**
	 * Created during construction on the main thread, so the message sent from the worker thread
	 * lands here and the toasts and wallpaper call run on the main thread. One file is too few,
	 * because the pick must differ from the last wallpaper. With zero files the message shown
	 * depends on whether storage is ready.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int size = files.length;
			if (size == 0) {
				if (StorageUtils.isStorageReady()) {
					Toast.makeText(context,
							R.string.wallpaper_save_not_enough,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.sdcard_not_mounted,
							Toast.LENGTH_SHORT).show();
				}
			} else if (size < 2) {
				Toast.makeText(context, R.string.wallpaper_save_not_enough,
						Toast.LENGTH_SHORT).show();
			} else {
				setRandomWallpaper();
			}
			isBusy = false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		if (!isBusy) {
			isBusy = true;
			Toast.makeText(context, R.string.setting_wallpaper,
					Toast.LENGTH_SHORT).show();
			// Defaults to 1 when unset. Value 1 uses the X2 folder, value 2 the X1 folder, and
			// anything else, such as the 3 that applyColor writes, uses favorite colors.
			int screenType = context.getSharedPreferences("screen_type", Context.MODE_PRIVATE)
					.getInt("screen_type", 1);
			boolean isLocal = true;
			if (screenType == 1) {
				folderPath = StorageUtils.wallpaperX2Dir;
			} else if (screenType == 2) {
				folderPath = StorageUtils.wallpaperX1Dir;
			} else {
				isLocal = false;
			}

			if (isLocal) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The listing runs off the main thread. files is only read after the
						// message below is handled.
						loadFileList();
						handler.sendEmptyMessage(0);
					}
				}.start();
			} else {
				// Returns without finish(). The color path calls finish itself once the cursor is
				// handled.
				queryFavorites();
				return;
			}

		}
		// Reached when busy, or right after the worker starts. The handler still gets its message
		// after the activity finishes, because the anonymous thread holds a reference to it.
		finish();
	}

	/**
	 * Fills files with the entry names in folderPath. A missing folder is created, and its listing
	 * is then empty. If mkdir fails, files is an empty array, so the handler shows the not-enough
	 * message.
	 */
	private void loadFileList() {
		File folder = new File(folderPath);
		if (!folder.exists()) {
			if (folder.mkdir()) {
				files = folder.list();
			} else {
				files = new String[] {};
			}
		} else {
			files = folder.list();
		}

	}

	@SuppressLint("ServiceCast")
	private void setRandomWallpaper() {
		SharedPreferences sp = context.getSharedPreferences("screen_type",
				Context.MODE_PRIVATE);
		String preWallpaper = sp.getString("path", "");
		InputStream is = null;
		String path = "";
		Random random = new Random();
		int size = files.length;
		// Draws random indices until the path differs, ignoring case, from the stored "path". With
		// two files and one of them last used, each draw has a 1-in-2 chance of ending the loop.
		while (true) {
			int index = random.nextInt(size);
			path = folderPath + File.separatorChar + files[index];
			if (!preWallpaper.equalsIgnoreCase(path)) {
				break;
			}
		}
		try {
			WallpaperManager manager = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
			is = new FileInputStream(new File(path));
			int width = WallpaperConfig.getScreenWidth(context);
			int height = WallpaperConfig.getScreenHeight(context);
			int typeX2 = 1;
			SharedPreferences.Editor editor = sp.edit();
			// With screen_type 1 the requested width is doubled, so a 720-pixel screen asks for
			// 1440. Any other value keeps the screen width. The same value is written back.
			if (sp.getInt("screen_type", typeX2) == typeX2) {
				width = 2 * width;
				editor.putInt("screen_type", typeX2).commit();
			} else {
				editor.putInt("screen_type", 2).commit();
			}
			manager.suggestDesiredDimensions(width, height);
			manager.setStream(is);
			// Saved only after setStream succeeds, so the next switch avoids this file. Any
			// failure leaves the previous path in place.
			sp.edit().putString("path", path).commit();
		} catch (Exception e) {
			Toast.makeText(context, R.string.set_wallpaper_faile,
					Toast.LENGTH_SHORT).show();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			isBusy = false;
		}
	}

	private void queryFavorites() {
		Cursor cursor = getContentResolver().query(ColorProvider.CONTENT_URI,
				null, "favorite == 1", null, null);
		applyFromCursor(cursor);
	}

	/**
	 * With one row or none it just finishes. With two rows it applies whichever row is not marked
	 * set_wallpaper 1, which is the other color. With more rows it finds the marked row and takes
	 * the next one, wrapping to the first. For example, with A, B, C and B marked it picks C; with
	 * C marked it picks A. If no row is marked, nothing is applied.
	 */
	private void applyFromCursor(Cursor cursor) {
		if (cursor != null) {
			int count = cursor.getCount();
			if (count <= 1) {
				cursor.close();
				// Not enough favorite colors to switch between, close.
				finish();
				isBusy = false;
				return;
			} else if (count == 2) {
				while (cursor.moveToNext()) {
					boolean setHomescreen = cursor.getInt(cursor
							.getColumnIndex("set_wallpaper")) == 1;
					if (!setHomescreen) {
						applyColor(cursor.getString(cursor
								.getColumnIndex("hex")));
						break;
					}
				}
				cursor.close();
				isBusy = false;
				return;
			} else if (count > 2) {
				String hex = null;
				Random random = new Random();

				String first = null;
				int offset = 0;
				while (cursor.moveToNext()) {
					if (offset == 0) {
						first = cursor.getString(cursor
								.getColumnIndex("hex"));
					}
					boolean setHomescreen = cursor.getInt(cursor
							.getColumnIndex("set_wallpaper")) == 1;
					if (setHomescreen) {
						// This moveToNext advances past the marked row, so the row read next is
						// its successor.
						if (cursor.moveToNext()) {
							hex = cursor.getString(cursor
									.getColumnIndex("hex"));
							break;
						} else {
							hex = first;
							break;
						}
					}

					offset++;
				}
				if (hex != null) {
					applyColor(hex);
				}
				isBusy = false;
				finish();
			}
			// Only the three-or-more branch gets here; the others close the cursor and return
			// earlier.
			cursor.close();
		} else {
			isBusy = false;
		}

	}

	/**
	 * Marks the row with this hex as current and clears the mark on all others. It then sets
	 * screen_type to 3 so the next launch uses colors again. Finally it fills a bitmap with the
	 * color and sets it as the wallpaper.
	 */
	private void applyColor(String hex) {
		// Mark the chosen color as the current wallpaper
		ContentValues lockValues = new ContentValues();
		lockValues.put("set_wallpaper", 1);
		getContentResolver().update(ColorProvider.CONTENT_URI, lockValues,
				"hex == ?", new String[] { hex });

		// Set all other rows to 0
		ContentValues resetValues = new ContentValues();
		resetValues.put("set_wallpaper", 0);
		getContentResolver().update(ColorProvider.CONTENT_URI, resetValues,
				"hex <> ?", new String[] { hex });

		// Set wallpaper (homescreen)
		getSharedPreferences("screen_type", Context.MODE_PRIVATE).edit()
				.putInt("screen_type", 3).commit();
		WallpaperManager manager = WallpaperManager.getInstance(this);
		// An ARGB_8888 bitmap uses 4 bytes per pixel, so 1440x1280 takes 7,372,800 bytes before
		// the JPEG encode.
		// Both are 0 or less when no size was requested; the screen size is used then.
		Bitmap bm = Bitmap.createBitmap(manager.getDesiredMinimumWidth() > 0 ? manager.getDesiredMinimumWidth() : WallpaperConfig.getScreenWidth(this),
				manager.getDesiredMinimumHeight() > 0 ? manager.getDesiredMinimumHeight() : WallpaperConfig.getScreenHeight(this), Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.parseColor(hex));
		try {
			manager.setStream(toJpegStream(bm));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Safe to recycle here, because the JPEG bytes were already copied into the stream
			// passed to setStream.
			bm.recycle();
			finish();
		}

	}

	/**
	 * Compresses the whole bitmap at quality 100 into memory and wraps the resulting byte array
	 * for reading.
	 */
	private InputStream toJpegStream(Bitmap bm) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());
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
