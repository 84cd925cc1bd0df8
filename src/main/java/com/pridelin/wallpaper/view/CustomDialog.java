/*
 * Builds a title-less platform Dialog whose content is assembled in code as a vertical layout: an
 * optional bold title, an optional message and a button row aligned to the end. The Builder only
 * records resource ids and listeners. create() turns them into views, and a zero id means that
 * part is left out. Each button passes its click to its listener along with the dialog and a which
 * constant, and nothing here dismisses the dialog automatically.
 */
package com.pridelin.wallpaper.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A confirmation dialog with an optional title, a message and up to two buttons. The button
 * listeners receive this dialog and dismiss it themselves.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // The window feature has to be requested before content is set, and create() calls
        // setContentView only after this constructor has run.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        /**
         * For all the ids here, 0 means unset, because Android never assigns 0 as a resource id.
         */
        private int titleId;
        private int messageId;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveTextId = textId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeTextId = textId;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Builds a new dialog from the current settings on every call.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            float density = context.getResources().getDisplayMetrics().density;
            // 20 dp converted to pixels; at density 2 this gives 40 px, and half of it (20 px) is
            // used for the smaller gaps.
            int padding = (int) (20 * density);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // The bottom padding is halved because the button row adds its own top padding.
            root.setPadding(padding, padding, padding, padding / 2);

            if (titleId != 0) {
                TextView title = new TextView(context);
                title.setText(titleId);
                title.setTextSize(18);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setPadding(0, 0, 0, padding / 2);
                root.addView(title);
            }
            if (messageId != 0) {
                TextView message = new TextView(context);
                message.setText(messageId);
                message.setTextSize(16);
                root.addView(message);
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, padding / 2, 0, 0);
            // The negative button is added first, so in a left-to-right layout it sits to the left
            // of the positive one.
            if (negativeTextId != 0) {
                buttons.addView(createButton(dialog, negativeTextId, negativeListener,
                        DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveTextId != 0) {
                buttons.addView(createButton(dialog, positiveTextId, positiveListener,
                        DialogInterface.BUTTON_POSITIVE));
            }
            // The row spans the full width so that its END gravity can push the buttons to the
            // dialog's edge.
            root.addView(buttons, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            dialog.setContentView(root);
            return dialog;
        }

        /**
         * which is passed through so one listener can serve both buttons and tell them apart by
         * BUTTON_NEGATIVE or BUTTON_POSITIVE.
         */
        private Button createButton(final CustomDialog dialog, int textId,
                final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(textId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, which);
                }
            });
            return button;
        }
    }
}
