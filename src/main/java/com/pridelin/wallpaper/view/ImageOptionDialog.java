/*
 * Builds a title-less dialog whose content is made in code: an optional bold title, then one
 * clickable row per string-array entry, each wired to the listener in the same position. Callers
 * set up a Builder, then call create(); nothing here dismisses the dialog.
 */
package com.pridelin.wallpaper.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog listing the two entries of a string array as rows (camera, gallery). Each row calls
 * its own listener, which dismisses the dialog itself.
 */
public class ImageOptionDialog extends Dialog {

    public ImageOptionDialog(Context context) {
        super(context);
        // Must run before setContentView in create(), since the window refuses feature requests
        // once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private int titleId;
        private int itemsId;
        private View.OnClickListener firstListener;
        private View.OnClickListener secondListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /**
         * Item 0 of the array calls first, item 1 calls second.
         */
        public Builder setItems(int arrayId, View.OnClickListener first, View.OnClickListener second) {
            this.itemsId = arrayId;
            this.firstListener = first;
            this.secondListener = second;
            return this;
        }

        public ImageOptionDialog create() {
            ImageOptionDialog dialog = new ImageOptionDialog(context);
            // Converts 16 dp to pixels; at density 2.0 this gives 32, halved to 16 for the bottom
            // padding and title gap.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(0, padding, 0, padding / 2);

            // 0 means setTitle was never called, because the field defaults to 0 and 0 is never a
            // valid resource id.
            if (titleId != 0) {
                TextView title = new TextView(context);
                title.setText(titleId);
                title.setTextSize(18);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setPadding(padding, 0, padding, padding / 2);
                root.addView(title);
            }
            // setItems must have been called first; an id of 0 makes getStringArray throw
            // Resources.NotFoundException.
            String[] items = context.getResources().getStringArray(itemsId);
            View.OnClickListener[] listeners = {firstListener, secondListener};
            // Stops at the shorter length, so a three-entry array still gives two rows and a
            // one-entry array leaves the second listener unused.
            for (int i = 0; i < items.length && i < listeners.length; i++) {
                TextView row = new TextView(context);
                row.setText(items[i]);
                row.setTextSize(16);
                row.setPadding(padding, padding, padding, padding);
                row.setClickable(true);
                row.setOnClickListener(listeners[i]);
                root.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(root);
            return dialog;
        }
    }
}
