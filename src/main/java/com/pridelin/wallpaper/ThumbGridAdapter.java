/*
 * Feeds a grid from an ImageSource, inflating each cell once with the current item size, spacing
 * and listeners and reusing it afterward. On each bind it cancels the cell's previous ImageLoader
 * request and starts one for the item's thumbnail URL. Every view it returns is remembered, so
 * recycle() can clear their images and the loader's memory cache.
 */
package com.pridelin.wallpaper;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.ThumbImagView;
import com.pridelin.wtwallpaper.R;

import java.util.ArrayList;

public class ThumbGridAdapter extends BaseAdapter {
	
	private boolean singleSpacing = false;
	private int itemWidth;
	private int itemHeight;
	private ImageSource source;
	private ArrayList<View> visibleViews = new ArrayList<View>();
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	
	View.OnTouchListener touchListener;
	View.OnClickListener clickListener;
	View.OnLongClickListener longClickListener;
	
	static class ViewHolder{
		RelativeLayout rowLayout;
		ThumbImagView thumb;
		ImageView flag;
		ImageLoader.ImageContainer request;
	}

	public ThumbGridAdapter(ImageSource source){
		this.source = source;
		
		// The source's Context is cast to MainActivity, so a source backed by any other Context
		// fails here.
		requestQueue = ((MainActivity)source.getContext()).getImageCache();
		imageLoader = new ImageLoader(requestQueue,((MainActivity)source.getContext()).getBitmapCache(), source.getContext().getResources());
		imageLoader.clearMemoryCache();
	}
	
	public void setItemSize(int w,int h){
		this.itemWidth = w;
		this.itemHeight = h;
	}
	
	public void setSingleSpacing(boolean flag){
		this.singleSpacing = flag;
	}
	
	public void setTouchListener(View.OnTouchListener listener){
		this.touchListener = listener;
	}
	
	public void setClickListener(View.OnClickListener listener){
		this.clickListener = listener;
	}
	
	
	/**
	 * The view list only grows, so this clears every cell returned so far, including ones no
	 * longer on screen.
	 */
	public void recycle(){
		for(View v : visibleViews){
			ImageView imageView = (ImageView)v.findViewById(R.id.imageView_thumb);
			if(imageView !=null){
				imageView.setImageDrawable(null);
			}
		}
		imageLoader.clearMemoryCache();
	}
	
	@Override
	public int getCount() {
		// A null source shows an empty grid.
		return source == null ? 0 : source.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	ImageLoader.ImageSetListener emptyListener = new ImageLoader.ImageSetListener() {
		
		@Override
		public void onImageSet(boolean loaded, ImageView view,
				BitmapDrawable drawable) {
			
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if(convertView == null){
			
			// Size, padding and listeners are applied only when a cell is inflated, so
			// setItemSize, setSingleSpacing and the listener setters must run before the first
			// getView to reach every cell.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth,itemHeight);
			holder = new ViewHolder();
			convertView = LayoutInflater.from(source.getContext()).inflate(R.layout.thumb_grid_item, null);
			holder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.local_relativelayout);
			
			holder.thumb = (ThumbImagView)convertView.findViewById(R.id.imageView_thumb);

			holder.flag = (ImageView)convertView.findViewById(R.id.imageView_flag);
			

			params.width = itemWidth;
			params.height = itemHeight;
			holder.thumb.setLayoutParams(params);
			
			if(singleSpacing){
				holder.rowLayout.setPadding(0,  source.getContext().getResources().getDimensionPixelOffset(R.dimen.single_spacing), 0, 0);
			}
			else{
				holder.rowLayout.setPadding(0,  source.getContext().getResources().getDimensionPixelOffset(R.dimen.rolling_spacing), 0, 0);	
			}
			
			convertView.setOnTouchListener(touchListener);
			convertView.setOnClickListener(clickListener);
			convertView.setOnLongClickListener(longClickListener);
			
			// The holder is kept under tag_1, so the view's plain tag stays free for other use.
			convertView.setTag(R.id.tag_1, holder);
		}
		else{
			ViewHolder defaultTag = (ViewHolder)convertView.getTag();
			holder = (ViewHolder)convertView.getTag(R.id.tag_1);
		}
		
		if (!visibleViews.contains(convertView)) {
			visibleViews.add(convertView);
		}
		
		// The position is stored again on every bind, because a reused cell shows a different
		// position each time.
		convertView.setTag(R.id.tag_2, position);
		WallpaperItem item = source.getImageInfo(position);
		if(item!=null){
			holder.thumb.setTag(item.thumbUrl);
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.thumb,R.color.thumb_loading, R.color.thumb_loading, true, emptyListener);
			// Cancelling the request the cell started for its previous item keeps a late image
			// from landing on the reused cell.
			if(holder.request!=null){
				holder.request.cancelRequest();
			}
			// The new request is kept in the holder so the next bind of this cell can cancel it;
			// when the item is null, the cell keeps its previous image and request.
			holder.request = imageLoader.get(holder.thumb, item.thumbUrl,listener,0,0);
		}
		return convertView;
	}

}
