/*
 * Builds dialogs in the LoadDialog style whose window is as wide as the screen and centered. One
 * overload inflates a layout resource id, the other takes an existing view. Both return the dialog
 * without showing it, so the caller must call show().
 */
package com.pridelin.wallpaper.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pridelin.wtwallpaper.R;

@SuppressWarnings("deprecation")
public class DialogUtils {
    /**
     * 创建Dialog
     *
     * @param context      Application context or Activity
     * @param contentId    Layout id
     */
    public static Dialog createDialog(Context context, int contentId) {
        Dialog dialog = new Dialog(context, R.style.LoadDialog);
        dialog.setContentView(contentId);  //设置dialog内容的布局
        // The attributes object is edited and then written back with setAttributes; the width and
        // gravity changes take effect only after that write.
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // MATCH_PARENT makes the dialog span the window's width instead of wrapping its content.
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(windowParams);
        return dialog;
    }

    /**
     * create dialog
     *
     * @param context   Application context or Activity
     * @param view      Layout view
     */
    public static Dialog createDialog(Context context, View view) {
        Dialog dialog = new Dialog(context, R.style.LoadDialog);
        dialog.setContentView(view);  //设置dialog内容的布局
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(windowParams);
        return dialog;
    }
}
