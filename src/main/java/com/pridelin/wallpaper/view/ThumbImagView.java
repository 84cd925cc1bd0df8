/*
 * An ImageView subclass that adds no behaviour: its three constructors only pass their arguments
 * through, so it can be created in code or inflated from XML, with or without a style.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The thumbnail view of the grid cells.
 */
public class ThumbImagView extends ImageView {

    public ThumbImagView(Context context) {
        super(context);
    }

    public ThumbImagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbImagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
