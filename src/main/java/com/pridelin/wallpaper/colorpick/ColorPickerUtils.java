/*
 * Gives the colour picker its opening colour by reading a colour resource through ContextCompat,
 * which works on every API level.
 */
package com.pridelin.wallpaper.colorpick;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.pridelin.wtwallpaper.R;

public class ColorPickerUtils {

    /**
     * The colour the picker opens with: the app's indicator colour.
     */
    public static int getInitialColor(Context context) {
        return ContextCompat.getColor(context, R.color.indicator_color);
    }
}
