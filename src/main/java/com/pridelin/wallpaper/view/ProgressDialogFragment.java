/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment. The message is carried in the
 * arguments Bundle under "message", so it is still there when the fragment is recreated, which a
 * constructor field would not be.
 */
package com.pridelin.wallpaper.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog showing the message given to newInstance.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Needs creation through newInstance; otherwise getArguments() is null.
        dialog.setMessage(getArguments().getString("message"));
        return dialog;
    }
}
