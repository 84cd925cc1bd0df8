/*
 * A GridView subclass that only forwards the three standard constructors, so it can be declared in
 * XML layouts with or without a default style.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomEdgeEffectGridView extends GridView {

    public CustomEdgeEffectGridView(Context context) {
        super(context);
    }

    public CustomEdgeEffectGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEdgeEffectGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
