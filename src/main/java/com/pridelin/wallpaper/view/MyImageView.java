/*
 * An ImageView whose constructors each install a looping colour-pulse background, built in code
 * from the thumb_loading colour, which a bitmap set later draws over. BitmapRecycler is a callback
 * type declared here for code that hands back bitmaps it no longer shows.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pridelin.wtwallpaper.R;

/**
 * The page view of the wallpaper gallery. Its background is a loading animation (an
 * AnimationDrawable pulsing the placeholder colour) that shows while no bitmap is set.
 */
public class MyImageView extends ImageView {

    /**
     * Takes back bitmaps that a view no longer shows. Can be called from any thread.
     */
    public interface BitmapRecycler {
        void recycle(Bitmap bitmap);
    }

    /**
     * One cycle goes from full alpha down to 150 and back, 4 frames of 150 ms each, so 600 ms per
     * loop.
     */
    private static final int[] FRAME_ALPHAS = {255, 200, 150, 200};
    private static final int FRAME_DURATION = 150;

    public MyImageView(Context context) {
        super(context);
        init(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        int color = ContextCompat.getColor(context, R.color.thumb_loading);
        AnimationDrawable animation = new AnimationDrawable();
        for (int alpha : FRAME_ALPHAS) {
            // A new ColorDrawable is made for each frame because setAlpha changes the drawable
            // itself; sharing one would give every frame the last alpha.
            ColorDrawable frame = new ColorDrawable(color);
            frame.setAlpha(alpha);
            animation.addFrame(frame, FRAME_DURATION);
        }
        // false makes the animation start again after the last frame instead of stopping once it
        // has been started.
        animation.setOneShot(false);
        setBackgroundDrawable(animation);
    }
}
