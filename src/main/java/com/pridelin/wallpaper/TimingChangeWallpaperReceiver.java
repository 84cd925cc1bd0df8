/*
 * Changes the wallpaper each time its broadcast arrives, unless the local hour is from 2 to 7. A
 * stored "screen_type" value picks the mode: 1 uses a random image from one storage directory with
 * doubled width, 2 uses a random image from another directory, and any other value cycles through
 * favorite colors from ColorProvider. onReceive fills the directory and file-list fields that
 * applyRandomWallpaper then reads, so they must be loaded first. The "path" and "screen_type"
 * preferences and the provider's set_wallpaper flags record the current wallpaper, so the next
 * broadcast picks a different one.
 */
package com.pridelin.wallpaper;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pridelin.wallpaper.provider.ColorProvider;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

@SuppressLint("ServiceCast")
public class TimingChangeWallpaperReceiver extends BroadcastReceiver {

    /**
     * Entry names inside directory, filled by loadFileNames and read by applyRandomWallpaper
     * within the same onReceive call.
     */
    private String[] fileNames;
    private String directory;

    @Override
    public void onReceive(Context context, Intent intent) {


        // Hours 2 through 7 (02:00 to 07:59) are skipped entirely; from 08:00 on the wallpaper
        // changes again.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        if (hour >= 2 && hour < 8) {
            return;
        }


        SharedPreferences sp = context.getSharedPreferences("screen_type", Context.MODE_PRIVATE);
        int screenType = sp.getInt("screen_type", 1);
        boolean useColor = false;

        // A missing key reads as 1, so image mode with the doubled-width directory is the default.
        // The inner lookup reads the same stored value, so a stored 2 chooses the other directory,
        // and anything else chooses color mode, such as the 3 written by applyColorWallpaper.
        if (screenType == 1) {
            directory = StorageUtils.wallpaperX2Dir;
        } else {
            if (sp.getInt("screen_type", 2) == 2) {
                directory = StorageUtils.wallpaperX1Dir;
            } else {
                useColor = true;
            }
        }

        if (useColor) {
            applyFavoriteWallpaper(context);
            return;
        }

        loadFileNames();

        // At least two files are needed because applyRandomWallpaper repeats its pick until the
        // path differs from the last applied one, which a single file equal to that path could
        // never satisfy.
        if (fileNames.length < 2) {
            return;
        }

        applyRandomWallpaper(context);

    }

    /**
     * Load file from directory, create an directory first if not exist.
     */
    private void loadFileNames() {
        // mkdir creates only the last path element; if it fails the list is empty and onReceive
        // returns early.
        File dir = new File(directory);
        if (dir.exists() || dir.mkdir()) {
            fileNames = dir.list();
        } else {
            fileNames = new String[0];
        }
    }


    /**
     * Apply a random picture to the background picture.
     */
    private void applyRandomWallpaper(Context context) {

        SharedPreferences sp = context.getSharedPreferences("screen_type", Context.MODE_PRIVATE);
        String lastWallpaperPath = sp.getString("path", "");

        String fileName = "";
        Random random = new Random();
        boolean needRandom = true;
        // Example: files a.jpg and b.jpg with last path directory/a.jpg. A pick of index 0 matches
        // and is repeated, while a pick of index 1 gives directory/b.jpg and ends the loop. The
        // comparison ignores case.
        int size = fileNames.length;
        //Pick again while the choice equals the last wallpaper.
        while (needRandom) {
            int randomNumber = random.nextInt(size);//generate a random number.
            fileName = directory + File.separatorChar + fileNames[randomNumber];
            needRandom = lastWallpaperPath.equalsIgnoreCase(fileName);
        }


        InputStream in = null;
        try {

            WallpaperManager wm = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
            File file = new File(fileName);
            in = new FileInputStream(file);
            int w = WallpaperConfig.getScreenWidth(context);
            int h = WallpaperConfig.getScreenHeight(context);
            SharedPreferences.Editor editor = sp.edit();

            // Mode 1 asks for twice the screen width, so a 1080-pixel screen requests 2160 by h.
            // The mode is written back as 1, or as 2 otherwise.
            if (sp.getInt("screen_type", 1) == 1) {
                w = 2 * w;
                editor.putInt("screen_type", 1).commit();
            } else {
                editor.putInt("screen_type", 2).commit();
            }

            wm.suggestDesiredDimensions(w, h);
            wm.setStream(in);
            // The path is stored only after setStream returns, so a failed set leaves the previous
            // path as the one to avoid next time.
            editor.putString("path", fileName).commit();

        } catch (Exception e) {
            // the wallpaper is left unchanged
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    private void applyFavoriteWallpaper(Context ctx) {
        Cursor cursor = ctx.getContentResolver().query(
                ColorProvider.CONTENT_URI, null, "favorite == 1", null, null);

        applyFavoriteFromCursor(ctx, cursor);
    }

    private void applyFavoriteFromCursor(Context ctx, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // With a single favorite there is nothing to switch to, so the current wallpaper stays.
        // With zero rows the loop below finds nothing and nothing is applied.
        int num = cursor.getCount();
        if (num == 1) {
            cursor.close();
            return;
        }


        // with two favorites, apply the one that is not the current wallpaper
        if (num == 2) {
            // The first row whose set_wallpaper is not 1 is applied. If neither row is flagged the
            // first row wins; if both are flagged nothing is applied.
            while (cursor.moveToNext()) {
                boolean settingWallpaper = cursor.getInt(cursor.getColumnIndex("set_wallpaper")) == 1;
                if (!settingWallpaper) {
                    String hex = cursor.getString(cursor.getColumnIndex("hex"));
                    applyColorWallpaper(ctx, hex);
                    break;
                }
            }
            cursor.close();
            return;
        }


        String firstHex = null; // used when the current wallpaper is the last favorite
        String favoriteHex = null;
        int index = 0;

        // Three or more favorites rotate in cursor order: the row after the flagged one is chosen,
        // wrapping to the first row. For example, red, green (flagged), blue gives blue, and red,
        // green, blue (flagged) gives red. Without a flagged row favoriteHex stays null and
        // nothing changes.
        while (cursor.moveToNext()) {
            if (index == 0) {
                firstHex = cursor.getString(cursor.getColumnIndex("hex"));
            }

            boolean settingWallpaper = cursor.getInt(
                    cursor.getColumnIndex("set_wallpaper")) == 1;
            if (settingWallpaper) {
                // This extra moveToNext consumes the following row. When it fails the flagged row
                // was last, so firstHex is used and the outer loop's next move also fails, ending
                // it.
                if (cursor.moveToNext()) {
                    favoriteHex = cursor.getString(cursor.getColumnIndex("hex"));
                    break;
                }
                favoriteHex = firstHex;
            }
            index++;
        }

        if (favoriteHex != null) {
            applyColorWallpaper(ctx, favoriteHex);
        }
        cursor.close();
    }


    private void applyColorWallpaper(Context ctx, String hexColor) {

        // Only rows with this hex stay flagged, and the next rotation in applyFavoriteFromCursor
        // starts from them.
        ContentValues cv = new ContentValues();
        cv.put("set_wallpaper", 1);
        ctx.getContentResolver().update(ColorProvider.CONTENT_URI, cv, "hex == ?", new String[]{hexColor});

        cv = new ContentValues();
        cv.put("set_wallpaper", 0);
        ctx.getContentResolver().update(ColorProvider.CONTENT_URI, cv, "hex <> ?", new String[]{hexColor});
        SharedPreferences sp = ctx.getSharedPreferences("screen_type", Context.MODE_PRIVATE);
        // Mode 3 makes the next onReceive take the color branch.
        sp.edit().putInt("screen_type", 3).commit();


        WallpaperManager wm = WallpaperManager.getInstance(ctx);
        // Both are 0 or less when no size was requested; the screen size is used then.
        Bitmap bitmap = Bitmap.createBitmap(wm.getDesiredMinimumWidth() > 0 ? wm.getDesiredMinimumWidth() : WallpaperConfig.getScreenWidth(ctx),
                wm.getDesiredMinimumHeight() > 0 ? wm.getDesiredMinimumHeight() : WallpaperConfig.getScreenHeight(ctx),
                Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with the single color parsed from forms such as #RRGGBB.
        bitmap.eraseColor(Color.parseColor(hexColor));

        try {
            wm.setStream(bitmapToStream(bitmap));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The bitmap can be recycled here because bitmapToStream already copied its encoded
            // bytes into memory.
            bitmap.recycle();
        }
    }

    private InputStream bitmapToStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The solid color is encoded as JPEG at quality 100, and the returned stream reads from an
        // in-memory copy of those bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
