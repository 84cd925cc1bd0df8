/*
 * Builds a titleless dialog in code that promotes one app. The "product" argument is an index into
 * two parallel arrays: NAMES supplies the label and PACKAGES the market link. Tapping the button
 * tries to open the market page and then always dismisses the dialog. dismiss is overridden to act
 * only while the fragment is added, so a call that arrives after the dialog has gone does nothing.
 */
package com.pridelin.wallpaper.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelin.wtwallpaper.R;

/**
 * Promotes one of the product apps that is not installed. The argument "product" (0..3) picks it;
 * the dialog shows its name and a button that opens its market page.
 */
public class ProductDialog extends DialogFragment {

    /**
     * Parallel to NAMES: index i of both arrays describes the same app, so the valid arguments are
     * 0 to 3. Any other value throws ArrayIndexOutOfBoundsException while the view is built.
     */
    private static final String[] PACKAGES = {
            "com.pridelin.ringtones", "com.liantu.exchangerate", "com.pridelin.flashlight",
            "com.manyou.yunkandian"};
    private static final String[] NAMES = {"Ringtone app", "Exchange rate app", "Flashlight app", "YKD"};

    public ProductDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller must have set arguments, or getArguments() is null here. A Bundle without the
        // "product" key gives 0, the first app.
        final int product = getArguments().getInt("product");
        // Converts 20 dp to whole pixels. At density 2.0 the padding is 40 px.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        TextView name = new TextView(getActivity());
        name.setText(NAMES[product]);
        name.setTextSize(18);
        name.setGravity(Gravity.CENTER);
        root.addView(name);

        Button download = new Button(getActivity());
        download.setText(R.string.recom_download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + PACKAGES[product]));
                // If no installed app handles market: links, the exception is caught and ignored,
                // and the dialog still closes on the next line.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                dismiss();
            }
        });
        root.addView(download);
        return root;
    }

    /**
     * Also called by NavigationFragment.onDestroyView after the dialog was closed; it only
     * dismisses while the fragment is added.
     */
    @Override
    public void dismiss() {
        if (isAdded()) {
            // Allowing state loss means a dismiss that comes after the activity saved its state
            // does not throw.
            dismissAllowingStateLoss();
        }
    }
}
