/*
 * Turns raw PNG resources into tinted drawables and sets them on views and menu items. Every
 * public method goes through createIcon, which decodes the PNG, scales it to the dp size at the
 * screen density and applies a colour filter. setIcon builds two tinted copies and lets the view's
 * state choose between them.
 */
package com.pridelin.wallpaper.icon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Icons are PNGs in res/raw. Each is decoded, scaled to the size asked for (in dp), tinted and
 * set on an ImageView or a MenuItem.
 */
public class MenuIconHelper {

    /** The colour of the one-colour icons (tool bar and action bar). */
    private static final int ICON_COLOR = Color.WHITE;

    /**
     * Sets a one-colour icon on an ImageView.
     */
    public static void loadIcon(Context context, ImageView view, int rawId, int widthDp, int heightDp) {
        view.setImageDrawable(createIcon(context, rawId, ICON_COLOR, widthDp, heightDp));
    }

    /**
     * Sets a one-colour icon on a menu item.
     */
    public static void setMenuIcon(Context context, MenuItem item, int rawId, int widthDp, int heightDp) {
        item.setIcon(createIcon(context, rawId, ICON_COLOR, widthDp, heightDp));
    }

    /**
     * Sets an icon drawn in normalColor, and in secondColor while pressed or selected.
     */
    public static void setIcon(Context context, ImageView view, int rawId, int normalColor,
            int secondColor, int widthDp, int heightDp) {
        StateListDrawable states = new StateListDrawable();
        Drawable second = createIcon(context, rawId, secondColor, widthDp, heightDp);
        // A StateListDrawable uses the first entry that matches, so the catch-all empty state must
        // stay last. The pressed and selected states share one drawable.
        states.addState(new int[] {android.R.attr.state_pressed}, second);
        states.addState(new int[] {android.R.attr.state_selected}, second);
        states.addState(new int[] {}, createIcon(context, rawId, normalColor, widthDp, heightDp));
        view.setImageDrawable(states);
    }

    private static Drawable createIcon(Context context, int rawId, int color, int widthDp, int heightDp) {
        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        // The stream is closed in finally whether or not decoding succeeds; a failure to close is
        // ignored.
        InputStream in = resources.openRawResource(rawId);
        Bitmap raw;
        try {
            raw = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // Pixel size is dp times density, rounded: 24 dp at density 1.5 gives 36 px. Filtering
        // smooths the scaled image.
        Bitmap scaled = Bitmap.createScaledBitmap(raw, Math.round(widthDp * density),
                Math.round(heightDp * density), true);
        BitmapDrawable drawable = new BitmapDrawable(resources, scaled);
        // SRC_IN keeps each pixel's alpha from the PNG and replaces its colour with the tint, so
        // only the icon's shape matters.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
