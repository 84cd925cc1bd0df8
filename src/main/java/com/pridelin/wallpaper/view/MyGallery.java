/*
 * Reuses GridGallery's constructors, handler field and selection listener, and overrides only the
 * tap callback.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The full-size wallpaper gallery. Like GridGallery it sends the update handler message 0 when
 * the selection settles on a page; a single tap sends message 1.
 */
public class MyGallery extends GridGallery {

    public MyGallery(Context context) {
        super(context);
    }

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (updateHandler != null) {
            updateHandler.sendEmptyMessage(1);
        }
        // The message goes out before super runs, so Gallery's own tap handling still takes place
        // and its result is returned unchanged.
        return super.onSingleTapUp(e);
    }
}
