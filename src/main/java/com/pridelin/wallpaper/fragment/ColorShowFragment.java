/*
 * Shows one color in a dialog built from the bundle that ColorListFragment passes, with three
 * buttons. The center button flips the color's favorite flag in the provider and broadcasts the
 * change so a favorites list reloads. The right button marks the color as the current wallpaper
 * and installs a solid bitmap of it. Every click, the left one included, dismisses the dialog.
 */
package com.pridelin.wallpaper.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.wallpaper.provider.ColorProvider;
import com.pridelin.wallpaper.util.RalColor;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wtwallpaper.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ColorShowFragment extends DialogFragment {
	private View colorView;
	private TextView nameView;

	private TextView leftButton;
	private TextView centerButton;
	private TextView rightButton;
	
	private RalColor color;
	/**
	 * Favorite state at open time, taken from the arguments; it decides both the center label and
	 * which update a click makes.
	 */
	private boolean favorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back or an outside tap closes the dialog because setCancelable is true.
		Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialogPadding);
		this.setCancelable(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_color_show, null);
		nameView = (TextView) rootView.findViewById(R.id.color_name);
		colorView = rootView.findViewById(R.id.color_show);

		leftButton = (TextView) rootView.findViewById(R.id.btn_left);
		centerButton = (TextView) rootView.findViewById(R.id.btn_center);
		rightButton = (TextView) rootView.findViewById(R.id.btn_right);
		leftButton.setOnClickListener(clickListener);
		centerButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);

		Bundle bundle = getArguments();
		// Expects the bundle from RalColor.toBundle plus the "favorite" key.
		favorite = bundle.getBoolean("favorite");
		color = RalColor.fromBundle(bundle);

		nameView.setText(color.nameCn);
		colorView.setBackgroundColor(color.toColorInt());

		if (favorite) {
			centerButton.setText(R.string.cancel_favorite);
		} else {
			centerButton.setText(R.string.favorite);
		}

		return rootView;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Left has no action of its own; it only reaches dismiss.
			switch (v.getId()) {
			case R.id.btn_left:
				break;
			case R.id.btn_center:
				if (favorite) {
					removeFavorite();
				} else {
					addFavorite();
				}
				break;
			case R.id.btn_right:
				setColorBackground();
				break;
			}
			dismiss();
		}
	};
	
	/**
	 * Sets favorite to 1 on every row whose hex matches, whatever its type, then broadcasts so a
	 * favorites list requeries.
	 */
	private void addFavorite(){
	    ContentValues values = new ContentValues();
        values.put("favorite", 1);
        getActivity().getContentResolver().update(ColorProvider.CONTENT_URI, values, "hex == ?", new String[]{color.getHex()});
        
        Intent intent = new Intent();
        intent.setAction("com.pridelin.wallpaper.color");
        getActivity().sendBroadcast(intent);
        
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.favorite_success), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Mirror of addFavorite, clearing the flag on every row with this hex.
	 */
	private void removeFavorite(){
		ContentValues values = new ContentValues();
		values.put("favorite", 0);
		getActivity().getContentResolver().update(ColorProvider.CONTENT_URI, values, "hex == ?", new String[]{color.getHex()});
		
		Intent intent = new Intent();
		intent.setAction("com.pridelin.wallpaper.color");
		getActivity().sendBroadcast(intent);
		
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cancel_favorite_success), Toast.LENGTH_SHORT).show();
	}
	
	private void setColorBackground(){
		// Mark only this color as the current wallpaper
		ContentValues values = new ContentValues();
		// Two updates run: the first flags rows with this hex, the second clears every other row,
		// so only this color's rows stay flagged.
		values.put("set_wallpaper", 1);
		getActivity().getContentResolver().update(ColorProvider.CONTENT_URI, values, "hex == ?", new String[]{color.hex});
		
		values = new ContentValues();
		values.put("set_wallpaper", 0);
		getActivity().getContentResolver().update(ColorProvider.CONTENT_URI, values, "hex <> ?", new String[]{color.hex});
		
		SharedPreferences prefs = getActivity().getSharedPreferences("screen_type", Activity.MODE_PRIVATE);
		prefs.edit().putInt("screen_type", 3).commit();

		WallpaperManager manager = WallpaperManager.getInstance(getActivity());
		int width = manager.getDesiredMinimumWidth();
		int height = manager.getDesiredMinimumHeight();
		// When the launcher reports no desired size (0 or less), the screen size from
		// WallpaperConfig is used instead.
		if (width <= 0 || height <= 0) {
			width = WallpaperConfig.getScreenWidth(getActivity());
			height = WallpaperConfig.getScreenHeight(getActivity());
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color.toColorInt());
		
		try {
			// The bitmap is encoded to an in-memory JPEG and handed over; recycle in finally frees
			// it whether or not setStream throws.
			manager.setStream(toStream(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			bitmap.recycle();
		}
	}
	
	/**
	 * Compresses to JPEG at quality 100 into memory and wraps the bytes for reading.
	 */
	public InputStream toStream(Bitmap bitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		return new ByteArrayInputStream(baos.toByteArray());
	}
}
