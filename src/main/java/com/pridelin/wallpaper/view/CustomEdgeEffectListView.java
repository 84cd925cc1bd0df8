/*
 * A ListView subclass that only forwards the three standard constructors, so it can be declared in
 * XML layouts with or without a default style.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomEdgeEffectListView extends ListView {

    public CustomEdgeEffectListView(Context context) {
        super(context);
    }

    public CustomEdgeEffectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEdgeEffectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
