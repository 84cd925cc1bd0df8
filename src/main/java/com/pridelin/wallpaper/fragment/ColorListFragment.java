/*
 * Lists the colors of one type, or the favorites, and opens a detail dialog when a row is tapped.
 * onCreate reads the "position" and "favorite" arguments. onCreateView starts a worker thread that
 * fills the shared colors list from the content provider, seeding the provider from a raw file on
 * first use. The worker then posts to the main thread, which publishes the size through colorCount
 * so the adapter can see the rows. In favorites mode a broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, reloads the favorites the same way whenever the dialog changes
 * one.
 */
package com.pridelin.wallpaper.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.provider.ColorProvider;
import com.pridelin.wallpaper.util.RalColor;
import com.pridelin.wallpaper.view.CustomEdgeEffectListView;
import com.pridelin.wtwallpaper.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ColorListFragment extends Fragment {
	private MainActivity activity;
	private TextView emptyView;
	private CustomEdgeEffectListView listView;
	private View progressView;
	private ColorListAdapter adapter;
	/**
	 * Filled on a worker thread; the adapter reads it only up to colorCount, which changes only on
	 * the main thread.
	 */
	private ArrayList<RalColor> colors;
	/**
	 * Selects the color type in loadFromResource: 0, 1, or anything else.
	 */
	private int position = -1;
	/**
	 * Row count reported to the list. It stays 0 until loading finishes, so the list never asks
	 * for rows the worker has not added yet.
	 */
	private int colorCount = 0;

	private ColorChangeReceiver receiver;
	private boolean favoriteOnly = false;
	/**
	 * Holds the receiver's reload off the main thread until it is swapped into colors on the main
	 * thread.
	 */
	private ArrayList<RalColor> favoriteBuffer = new ArrayList<RalColor>();

	/**
	 * Bound to the looper of the thread that constructs the fragment; both loaders post their UI
	 * updates through it.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		colors = new ArrayList<RalColor>();
		Bundle bundle = getArguments();
		// The arguments bundle is required; without it this line throws.
		position = bundle.getInt("position");
		favoriteOnly = bundle.getBoolean("favorite");
		
		// Only the favorites list listens for changes, since only its membership changes when a
		// favorite is toggled.
		if(favoriteOnly){
			receiver = new ColorChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pridelin.wallpaper.color");
			activity.registerReceiver(receiver, filter);
		}
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.color_list_layout, null);
		emptyView = (TextView) rootView.findViewById(R.id.txt_empty);
		listView = (CustomEdgeEffectListView) rootView.findViewById(R.id.color_list);
		adapter = new ColorListAdapter();
		listView.setAdapter(adapter);
		progressView = rootView.findViewById(R.id.pro_layer);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The click position indexes colors directly; any failure while building or
					// showing the dialog is swallowed.
					RalColor color = colors.get(position);
					ColorShowFragment fragment = new ColorShowFragment();
					Bundle bundle = RalColor.toBundle(color);
					// The dialog needs the current favorite state to label its toggle button.
					bundle.putBoolean("favorite", isFavorite(color));
					fragment.setArguments(bundle);
					
					fragment.show(getFragmentManager(), "color_dialog");
				} catch (Exception e) {
				}
			}

		});
		
		// Reset so a recreated view starts empty and the list shows no rows until the post below
		// runs.
		colors.clear();
		colorCount = 0;
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (favoriteOnly) {
						loadFavorites();
					} else {
						loadFromResource();
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							progressView.setVisibility(View.GONE);
							// Publishing the size here, on the main thread, is what makes the
							// loaded rows visible to the adapter.
							colorCount = colors.size();
							adapter.notifyDataSetChanged();
							
							if(colorCount == 0){
								emptyView.setText(R.string.no_download_image);
								emptyView.setVisibility(View.VISIBLE);
							}else{
								emptyView.setVisibility(View.GONE);
							}
						}
					});
				} catch (IOException e) { throw new RuntimeException(e); }
			}
		});
		task.start();
		
		return rootView;
	}

	/**
	 * Loads one color type from the provider. If the provider holds none of that type, it parses
	 * the raw resource line by line, adds each color to colors, and inserts all of them in one
	 * batch with favorite and set_wallpaper at 0. Example: position 1 queries color_type "ral"; on
	 * first run the cursor is empty and doSave stays true, so the file is both shown and stored,
	 * and later runs read from the provider in color_id order.
	 */
	private void loadFromResource() throws IOException {
		Resources resources = activity.getResources();
		String type;
		int resId;

		if (position == 0) {
			type = "rgb";
			resId = R.raw.color_rgb;
		} else if (position == 1) {
			type = "ral";
			resId = R.raw.color_ral;
		} else {
			type = "tradition";
			resId = R.raw.color_tradition;
		}

		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(ColorProvider.CONTENT_URI, null, "color_type = ?", new String[] { type }, "color_id asc");
		
		// Seed the provider from the raw file when nothing of this type is stored yet
		boolean doSave = true;
		if (cursor != null) {
			// A null cursor leaves doSave true, so the raw file is read again.
			doSave = cursor.getCount() > 0 ? false : true;
			
			while (cursor.moveToNext()) {
				RalColor color = new RalColor();
				color.nameCn =  cursor.getString(cursor.getColumnIndex("name_cn"));
				color.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
				color.hex = cursor.getString(cursor.getColumnIndex("hex"));
				color.rgb = cursor.getString(cursor.getColumnIndex("rgb"));
				color.cmyk = cursor.getString(cursor.getColumnIndex("cmyk"));
				color.ralNum = cursor.getString(cursor.getColumnIndex("ral_num"));
				
				colors.add(color);
			}
			cursor.close();
		}

		if (doSave) {
			InputStream in = resources.openRawResource(resId);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			try {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				String line;
				// Each line yields one color through RalColor.parse.
				while ((line = reader.readLine()) != null) {
					RalColor color = RalColor.parse(line);

					ContentValues values = new ContentValues();

					values.put("color_type", type);
					values.put("name_cn", color.nameCn);
					values.put("name_en", color.nameEn);
					values.put("hex", color.getHex());
					values.put("cmyk", color.cmyk);
					values.put("rgb", color.rgb);
					values.put("ral_num", color.ralNum);
					values.put("favorite", 0);
					values.put("set_wallpaper", 0);
					
					ContentProviderOperation op = ContentProviderOperation.newInsert(ColorProvider.CONTENT_URI).withValues(values).build();
					
					ops.add(op);
					// Added directly so the first display needs no second query after the insert.
					colors.add(color);
				}
				// The inserts run as one batch; on failure the error is only printed, while colors
				// still holds the parsed entries for this session.
				activity.getContentResolver().applyBatch("com.pridelin.wallpaper.color", ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			} finally {
				// Closes the reader, and with it the raw resource stream, even when the batch
				// throws.
				reader.close();
			}
		}
	}

	/**
	 * Reads every row flagged favorite, across all color types, in color_id order.
	 */
	private void loadFavorites() {
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(ColorProvider.CONTENT_URI, null, "favorite == 1", null, "color_id asc");
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				RalColor color = new RalColor();
				color.nameCn =  cursor.getString(cursor.getColumnIndex("name_cn"));
				color.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
				color.hex = cursor.getString(cursor.getColumnIndex("hex"));
				color.rgb = cursor.getString(cursor.getColumnIndex("rgb"));
				color.cmyk = cursor.getString(cursor.getColumnIndex("cmyk"));
				color.ralNum = cursor.getString(cursor.getColumnIndex("ral_num"));
				
				colors.add(color);
			}
			cursor.close();
		}
	}
	
	/**
	 * Outside favorites mode, asks the provider for a row with this hex that is flagged favorite;
	 * any match counts, even one from another type. A null cursor or no row yields false.
	 */
	private boolean isFavorite(RalColor color){
		boolean favorite = true;
		
		// In the favorites list every entry is a favorite
		if(!favoriteOnly){
			Cursor cursor = activity.getContentResolver().query(ColorProvider.CONTENT_URI, null, "hex == ? and favorite == 1", new String[]{color.getHex()}, null);
			if (cursor != null) {
				favorite = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("favorite"))==1:false;
				cursor.close();
			}else{
				favorite = false;
			}
		}
		
		return favorite;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Errors from unregistering are ignored.
			if (favoriteOnly && receiver != null) {
				activity.unregisterReceiver(receiver);
			}
		}catch(Exception ex){
		}
	}

	/**
	 * Caches a list row's child views in its tag so recycled rows skip findViewById.
	 */
	static class ColorViewHolder {
		ImageView colorIcon;
		TextView nameView;
		TextView valueView;
	}

	class ColorChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to the action ColorShowFragment sends after toggling a favorite.
			if ("com.pridelin.wallpaper.color".equals(intent.getAction())) {
				if (favoriteOnly) {
					Thread task = new Thread(new Runnable() {
						@Override
						public void run() {
							ContentResolver resolver = activity.getContentResolver();
							Cursor cursor = resolver.query(ColorProvider.CONTENT_URI, null, "favorite == 1", null, "color_id asc");

							if (cursor != null) {
								while (cursor.moveToNext()) {
									RalColor color = new RalColor();
									color.nameCn =  cursor.getString(cursor.getColumnIndex("name_cn"));
									color.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
									color.hex = cursor.getString(cursor.getColumnIndex("hex"));
									color.rgb = cursor.getString(cursor.getColumnIndex("rgb"));
									color.cmyk = cursor.getString(cursor.getColumnIndex("cmyk"));
									color.ralNum = cursor.getString(cursor.getColumnIndex("ral_num"));
									
									// Rows go to the buffer rather than to colors, so the list
									// keeps showing the old data until the swap below.
									favoriteBuffer.add(color);
								}
								cursor.close();
							}

							handler.post(new Runnable() {
								@Override
								public void run() {
									// The swap and the count update happen together on the main
									// thread, which keeps colors and colorCount consistent for the
									// adapter.
									colors.clear();
									colors.addAll(favoriteBuffer);
									favoriteBuffer.clear();

									colorCount = colors.size();
									adapter.notifyDataSetChanged();
									
									if(colorCount == 0){
										emptyView.setText(R.string.no_download_image);
										emptyView.setVisibility(View.VISIBLE);
									}else{
										emptyView.setVisibility(View.GONE);
									}
								}
							});
						}
					});
					task.start();
				}
			}
		}
	}

	class ColorListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Uses colorCount rather than colors.size(), so rows added by a worker thread appear
			// only after the main thread publishes them.
			return colorCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ColorViewHolder vh;
			// A recycled view already carries its holder in the tag.
			if (convertView == null) {
				vh = new ColorViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.color_list_item_layout, null);
				vh.colorIcon = (ImageView) convertView.findViewById(R.id.color_icon);
				vh.nameView = (TextView) convertView.findViewById(R.id.color_name);
				vh.valueView = (TextView) convertView.findViewById(R.id.color_value);
				convertView.setTag(vh);
			} else {
				vh = (ColorViewHolder) convertView.getTag();
			}
			
			// Shows nameCn and the hex text, and paints the swatch with the color's int; errors
			// here are ignored.
			try{
				RalColor color = colors.get(position);
				if (color != null) {
					vh.nameView.setText(color.nameCn);
					vh.valueView.setText(color.getHex());
					vh.colorIcon.setBackgroundColor(color.toColorInt());
				}
			}catch(Exception ex){
				
			}

			return convertView;
		}
	}
}
