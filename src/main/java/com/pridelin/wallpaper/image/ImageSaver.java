/*
 * Takes the bitmap behind an ImageView's drawable on the calling thread, writes it to a file on a
 * new thread and reports the result through a main-looper handler. A missing or sizeless drawable
 * skips writing and reports failure. write deletes the file when compressing or closing fails.
 */
package com.pridelin.wallpaper.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the image an ImageView currently shows to a file: PNG when the path ends in ".png", else
 * JPEG. The file is written on a worker thread; the callback runs on the UI thread.
 */
public class ImageSaver {

    public interface SaveCallback {
        void onSaved(File file);

        void onFailed();
    }

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void save(ImageView view, final SaveCallback callback, final String path) {
        // Read before the thread starts, so the view's drawable is only touched on the calling
        // thread.
        final Bitmap bitmap = getBitmap(view.getDrawable());
        new Thread() {
            @Override
            public void run() {
                // A null bitmap never reaches write and ends in onFailed.
                final File file = bitmap == null ? null : write(bitmap, path);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            callback.onSaved(file);
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Same as save. name is the item's name; the file name comes from path alone.
     */
    public static void saveNamed(ImageView view, SaveCallback callback, String path, String name) {
        save(view, callback, path);
    }

    private static Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is used as it is, with no copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1; they cannot be rendered and count as a
        // failure.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Sets the drawable's bounds to its intrinsic size, then draws it into the new bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the written file, or null when writing failed (a partial file is deleted).
     */
    private static File write(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // Missing parent folders are created first. The result of mkdirs is not checked, so a
            // failure shows up when the stream opens.
            dir.mkdirs();
        }
        OutputStream out = null;
        boolean ok = false;
        try {
            out = new FileOutputStream(file);
            // The extension is compared in lower case, so "a.PNG" is written as PNG. Quality 100
            // matters only for JPEG.
            ok = bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            ok = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close also counts as a failure, because the data may not be fully
                    // written.
                    ok = false;
                }
            }
        }
        if (!ok) {
            file.delete();
            return null;
        }
        return file;
    }
}
