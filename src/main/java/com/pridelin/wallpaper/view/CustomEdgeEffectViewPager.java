/*
 * Extends the support ViewPager with only the code and XML constructors and adds no behaviour of
 * its own.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CustomEdgeEffectViewPager extends ViewPager {

    public CustomEdgeEffectViewPager(Context context) {
        super(context);
    }

    public CustomEdgeEffectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
