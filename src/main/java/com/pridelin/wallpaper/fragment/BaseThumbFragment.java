/*
 * Shows one tab of wallpaper thumbnails in a grid and pages them in from JSON feeds, 120 items a
 * page. requestPage starts an ImageLoadTask on a new thread, and its LoadCallback answers from
 * that thread. Replies are checked against requestId, and list changes are posted to uiHandler so
 * that items, which backs the adapter, changes only on the UI thread. The flags loading, hasMore
 * and reachedEnd decide whether scrolling, the reload button or loadIfNeeded start a request. Each
 * request reports start and end to a parent LoadingListener, so the parent's count stays balanced.
 */
package com.pridelin.wallpaper.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pridelin.wallpaper.ImageSource;
import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.ThumbGridAdapter;
import com.pridelin.wallpaper.http.ImageLoadTask;
import com.pridelin.wallpaper.http.LoadCallback;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.CustomEdgeEffectGridView;
import com.pridelin.wtwallpaper.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the adapter's ImageSource, so getCount and getImageInfo read the same items list that
 * the grid displays.
 */
public class BaseThumbFragment extends Fragment implements AbsListView.OnScrollListener, RefreshListener, ImageSource{
	private int page;
	private String category;
	
	private boolean isSingle =false;
	/**
	 * Pixel sizes read once in onCreate; applyColumns picks the single or multi pair.
	 */
	private int singleWidth, singleHeight, multiWidth, multiHeight;
	private int rollingSpacing, rollingSpacingAlt, singleSpacing, singleSpacingAlt;
	
	private MainActivity mainActivity;
	private View rootView, reloadLayer, progressLayer;
	private TextView emptyText;
	private CustomEdgeEffectGridView gridView;
	private ThumbGridAdapter adapter;
	/**
	 * Set true by onSuccess and cleared by reload and onRefreshed; while it is true, scrolling
	 * will not page, and the reload button starts again from page 1.
	 */
	private boolean hasMore= false; 
	/**
	 * Set when a refreshed page brings fewer than 120 items, which stops scroll paging until
	 * reload clears it.
	 */
	private boolean reachedEnd= false;
	/**
	 * Atomic because it is set on the UI thread and read while callbacks run on the loader thread;
	 * uiHandler clears it in messages 1 and 2.
	 */
	private AtomicBoolean loading= new AtomicBoolean(false);
	/**
	 * Incremented for each request; a callback carrying any other id is stale and is dropped.
	 */
	private AtomicInteger requestId= new AtomicInteger(0);
	private ArrayList<WallpaperItem> items;
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Only a MainActivity host is kept, and onCreate dereferences mainActivity, so the
		// fragment needs that host.
		if (activity!=null && activity instanceof MainActivity){
			mainActivity= (MainActivity) activity;  
		}
	}
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without arguments, page stays 0, category stays null and isSingle stays false.
		Bundle bundle = getArguments();
		if(bundle!=null){
			page = bundle.getInt("page");
			category = this.categoryName(page);
			isSingle = bundle.getBoolean("is_single");
		}
		
		singleWidth = WallpaperConfig.getSingleItemWidth(mainActivity);
		singleHeight = WallpaperConfig.getSingleItemHeight(mainActivity);
		multiWidth = WallpaperConfig.getRollingItemWidth(mainActivity);
		multiHeight = WallpaperConfig.getRollingItemHeight(mainActivity);
		rollingSpacing = mainActivity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
		rollingSpacingAlt = mainActivity.getResources().getDimensionPixelOffset(R.dimen.rolling_spacing);
		singleSpacing = mainActivity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
		singleSpacingAlt = mainActivity.getResources().getDimensionPixelOffset(R.dimen.single_spacing);
		
		items = new ArrayList<WallpaperItem>();
	}
	@Override
	public View onCreateView (LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.base_thumb_layout, null);
		gridView = (CustomEdgeEffectGridView)rootView.findViewById(R.id.grid_thumb);
		destroyed = false;
		reloadLayer = rootView.findViewById(R.id.reload_layer);
		progressLayer = rootView.findViewById(R.id.pro_layer);
		progressLayer.setVisibility(View.VISIBLE);
		emptyText = (TextView)rootView.findViewById(R.id.txt_empty);
		
		adapter = new ThumbGridAdapter(this);
		int w= isSingle ? singleWidth : multiWidth;
		int h= isSingle ? singleHeight : multiHeight;
		// Must run after the adapter exists, since it also sets the adapter's item size.
		applyColumns(isSingle);
	    adapter.setClickListener(clickListener);  
	    adapter.setTouchListener(touchListener);
	       
	    gridView.setOnScrollListener(this);
		gridView.setAdapter(adapter);
		
		reloadLayer.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// With items shown and hasMore false, the button fetches the next page;
					// otherwise, including an empty grid, it reloads from page 1.
					if (getCount() > 0) {
						if (!hasMore) {
							loadNextPage();
						} else {
							reload();
						}
					} else {
						reload();
					}
				} catch (Exception e) {
				}
			}
		});
		
		// Page 1 starts its own first load 310 ms after the view is built, through message 4;
		// other pages wait for an outside loadIfNeeded call.
		if(page==1){
			uiHandler.sendEmptyMessageDelayed(4, 310);
		}
		return rootView;
	}
	
	/**
	 * Counts as a load start or end only when the parent fragment implements LoadingListener.
	 */
	private void notifyParentLoading(boolean isLoading) {
		Fragment parent = getParentFragment();
		if (parent instanceof LoadingListener) {
			((LoadingListener) parent).updateLoading(isLoading);
		}
	}
	
	 /**
	  * Single mode uses three columns with the single spacing, and the other mode uses two columns
	  * with the rolling spacing; the same spacing pads both sides of the grid.
	  */
	 private void applyColumns(boolean single) {  
	    if (single) {  
	      gridView.setNumColumns(3);  
	      gridView.setHorizontalSpacing(singleSpacing);  
	      gridView.setPadding(singleSpacing, 0, singleSpacing, 0);  
	      adapter.setItemSize(singleWidth, singleHeight);  
	      adapter.setSingleSpacing(true);  
	    } else {  
	      gridView.setNumColumns(2);  
	      gridView.setHorizontalSpacing(rollingSpacing);  
	      gridView.setPadding(rollingSpacing, 0, rollingSpacing, 0);  
	      adapter.setItemSize(multiWidth, multiHeight);  
	      adapter.setSingleSpacing(false);  
	    }  
	  }  
	 public String buildUrl(int page){
		 return this.buildPageUrl(page);
	 }
	 /**
	  * The size segment doubles the screen width outside single mode: on a 720x1280 screen, page 2
	  * ends in "1440x1280/0/2.json", and in single mode it ends in "720x1280/0/2.json".
	  */
	 private String buildPageUrl(int page) {
		    	this.getCount();
		    	StringBuilder url=new StringBuilder("http://json.wallpapers.example/android/"+this.category+"/pic/");
		        int width = WallpaperConfig.getScreenWidth(getActivity());
		        int height = WallpaperConfig.getScreenHeight(getActivity());
		        if (!isSingle) {
		        	url.append(2 * width).append("x").append(height).append("/");
		        } else {
		        	url.append(1 * width).append("x").append(height).append("/");
		        }
		        url.append(0).append("/").append(page).append(".json");
		        return url.toString();
		    }
	 /**
	  * Maps pages 1 to 3 to feed names; any other page, including 0, gives "-".
	  */
	 private String categoryName(int page){
		    	String cate="-";
		    	switch(page){
		    	case 1:
		    		cate="new";
		    		break;
		    	case 2:
		    		cate="hot";
		    		break;
		    	case 3:
		    		cate="commend";
		    		break;
		    	}
		    	return cate;
		 }
	 /**
	  * Because && binds tighter than ||, a reload starts when the app is idle and either the list
	  * is empty or hasMore is set.
	  */
	 public void loadIfNeeded(){
			if((getCount() == 0) && (loading.get() == false) || (hasMore && (loading.get() == false))){
				loading.set(true);
				reload();
			}
		}
	 /**
	  * The id is bumped before the task is built, so the task carries the new id and any reply
	  * still out for an older request becomes stale.
	  */
	 private void requestPage(int page) {         
		    loading.set(true);    
		    requestId.addAndGet(1);     
		    int requestCount = 1;
		    if (isSingle) {
		      requestCount = 2;
		    }
		    ImageLoadTask task = new ImageLoadTask(mainActivity,  this.requestId.get(),this.category,this.buildUrl(page),null,requestCount,page,this.loadListener);
		    loading.set(true);   
		    notifyParentLoading(true);
		    emptyText.setVisibility(View.GONE);  
		    if (getCount() == 0) {   
		      progressLayer.setVisibility(View.VISIBLE);  
		    }       
			new Thread(task).start();
		  }
	 private void reload() {  
		    reachedEnd = false;  
		    hasMore = false; 
		    requestPage(1);     
		  }     
		  // pages hold 120 items; request the page after the last one loaded
		  private void loadNextPage() {  
		    // Loaded pages are rounded up: 240 items give (240+119)/120+1 = 3, and 130 items give
		    // 249/120+1 = 3.
		    int page = (getCount() + 120 - 1) / 120 + 1;        
		    requestPage(page);          
		  }        
	 /**
	  * Runs on the main looper, so its messages and the posted list updates run in the order they
	  * were sent.
	  */
	 Handler uiHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Message 1 follows a refreshed page: hide the reload and progress layers, end
				// loading, redraw, and show the empty-result text only if no items are held.
				case 1:
					reloadLayer.setVisibility(View.GONE);  
					emptyText.setVisibility(View.GONE);   
					notifyParentLoading(false);
					progressLayer.setVisibility(View.GONE); 
					loading.set(false);   
					adapter.notifyDataSetChanged();
					if (getCount() == 0) {        
				        emptyText.setText(R.string.search_result_empty);       
				        emptyText.setVisibility(View.VISIBLE);        
				      } else {        
				        emptyText.setVisibility(View.GONE);        
				      }
					break;
				// Message 2 follows onSuccess: show the reload layer, end loading, and show the
				// no-network text only when the grid is empty.
				case 2:
					reloadLayer.setVisibility(View.VISIBLE);  
					notifyParentLoading(false);
					progressLayer.setVisibility(View.GONE);   
					loading.set(false); 
					adapter.notifyDataSetChanged(); 
					if (getCount() == 0) {        
				        emptyText.setText(R.string.no_network);        
				        emptyText.setVisibility(View.VISIBLE);        
				      } else {        
				        emptyText.setVisibility(View.GONE);        
				      }
					break;
				// Message 3 only balances the parent's loading count for a stale reply.
				case 3:
					notifyParentLoading(false);
					break;
				// Message 4 is the delayed first load queued in onCreateView.
				case 4:
					loadIfNeeded();
					break;
				}
				
				
				
			}
		};
	  LoadCallback loadListener= new LoadCallback (){

		@Override
		public void onStart() {
			
		}

		// Callbacks arrive on the loader thread; after onDestroyView sets destroyed, each reply is
		// ignored without touching views.
		@Override
		public void onRefreshed(int requestId, int page,ArrayList<WallpaperItem> beans, ArrayList<WallpaperItem> restItems, int total, int totalPages) {
			if(destroyed) {  
		        return;  
		      }  
		      StorageUtils.isStorageReady();
		      
		      // A reply for an older request is dropped, but the parent's loading count is still
		      // decremented.
		      if(requestId != BaseThumbFragment.this.requestId.get()) {  
		    	  beans.clear();  
		          uiHandler.sendEmptyMessage(3);    
		          return;  
		        }
		      hasMore = false;   
		      
		      boolean reset = false; 
		      
		      // A total of 1 makes the posted update replace the list instead of appending.
		      if (total == 1) {  
		    	  reset = true;    
		      }
		      
		      final boolean clear = reset;
		      // The list backs the adapter, so it changes only on the UI thread, before message 1.
		      uiHandler.post(new Runnable() { public void run() {
		      if (clear) { 
		        items.clear();
		      }
		      
		      items.addAll(beans);
		      }});
		      // Fewer than 120 results means the feed has no further page.
		      if (beans.size() < 120) {   
		        reachedEnd = true;  
		      }
		      uiHandler.sendEmptyMessage(1);
		}

		// Shares onRefreshed's stale-reply rule, but ends with message 2, so the reload layer
		// stays visible.
		@Override
		public void onSuccess(int requestId, int page,ArrayList<WallpaperItem> beans, ArrayList<WallpaperItem> restItems, int total, int totalPages) {
			if(destroyed) {    
		        return;  
		      }
		      
		      if(requestId != BaseThumbFragment.this.requestId.get()) {    
		        uiHandler.sendEmptyMessage(3);       
		        return;  
		      }    
		      // Appends and sets hasMore; page 1 (from the cache) replaces the list. Empty or null
		      // results leave items unchanged.
		      if (beans != null && beans.size() > 0) { 
		    	  uiHandler.post(new Runnable() { public void run() {
		    	  if (total == 1) items.clear();
		    	  items.addAll(beans);    
		    	  }});
		    	  // Only non-empty results set hasMore, which turns the reload button into a full
		    	  // reload.
		    	  hasMore = true;    
		      }  
		      uiHandler.sendEmptyMessage(2);   
		    }  

		@Override
		public void onLoaded(int requestId, ArrayList<WallpaperItem> beans) {

		}
		  
	   };
	   /**
	    * Handles the grid cells' touches: DOWN shows the cell's selector overlay, UP hides it and
	    * fires the cell's click, and CANCEL only hides it.
	    */
	   View.OnTouchListener touchListener = new View.OnTouchListener() {
		   float x = 0;
		   float y = 0;
		   @Override
		   public boolean onTouch(View v, MotionEvent event) {
			   try {
				   int offsetY = (int) TypedValue.applyDimension(
						   TypedValue.COMPLEX_UNIT_DIP, 30.0f,
						   getActivity().getResources().getDisplayMetrics());
				   int height = ((MainActivity) getActivity())
							.getSupportActionBar().getHeight();
				   View touchedView = null;
				   x = event.getRawX();
				   y = event.getRawY() - offsetY - height;

				   switch (event.getAction()) {
				   case MotionEvent.ACTION_DOWN:
					   touchedView = v;
					   if (touchedView.findViewById(R.id.imageView_selector)!=null) {
						   touchedView.findViewById(R.id.imageView_selector).setVisibility(View.VISIBLE);
					   }
					   // Consuming every event keeps the gesture on this cell; if any step throws,
					   // false is returned instead.
					   return true;
				   case MotionEvent.ACTION_UP:
					   touchedView = v;
					   if (touchedView.findViewById(R.id.imageView_selector)!=null) {
						   touchedView.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
					   }
					   touchedView.performClick();
					   return true;

						case MotionEvent.ACTION_CANCEL:
							touchedView = v;
							if (touchedView.findViewById(R.id.imageView_selector)!=null) {
								touchedView.findViewById(R.id.imageView_selector).setVisibility(View.GONE);
							}
							return true;
						default:
							return true;
					}
				} catch (Exception e) {
				}
				return false;
		   }
		  };
		  View.OnClickListener clickListener = new View.OnClickListener() { 
			  public void onClick(View view) {    
				  try {
			      // Clicks are ignored while a load runs. The cell's position comes from its tag_2
			      // tag, and the whole list size is passed along to MainActivity.
			      if (!loading.get()) {
			    	  int pos = (Integer) view.getTag(R.id.tag_2);  
			          ((MainActivity)getActivity()).openWallpapers(category,1,getCount(),pos);
			      	}
				  }catch(Exception e){  
			    }
		  	}
			};
		  /**
		   * Pages further only when the last row is visible, at least one full page of 120 is
		   * held, the end has not been reached, nothing is loading and hasMore is clear.
		   */
		  @Override
		  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {   
		    int count = getCount();     
		    // load next page       
		    if (firstVisibleItem + visibleItemCount >= totalItemCount
		    		&& count >= 120
		    		&& !reachedEnd && loading.get() == false && !hasMore) {  
		        loadNextPage();  
		    }
		  }
		  @Override 
		  public void onScrollStateChanged(AbsListView view, int scrollState) {}
		  @Override  
		  public int getCount() { 
		    return items.size();
		  }
		  /**
		   * A position at or beyond the list size returns null instead of throwing.
		   */
		  @Override
		  public WallpaperItem getImageInfo(int pos) {
			if (items!=null && items.size()>pos) {
		    return items.get(pos);
			}else {
				return null;
			}
		  }
		  @Override 
		  public Context getContext() {
		    return mainActivity;  
		  } 
		  /**
		   * Reset in onCreateView and set in onDestroyView; the loader callbacks check it first.
		   */
		  boolean destroyed= false;
		  /**
		   * Clearing items empties the backing list, and the destroyed flag makes later callbacks
		   * return before posting to it.
		   */
		  @Override  
		  public void onDestroyView() {  
			super.onDestroyView();
			if (adapter != null) {
				adapter.recycle ();
			}
		    destroyed = true;
		    items.clear();
		    gridView.removeAllViewsInLayout();
		  }
	  
		/**
		 * The reload layer is hidden while refreshing and shown again afterwards.
		 */
		@Override
		public void setRefreshing(boolean refreshing) {
			if (refreshing) {
				reloadLayer.setVisibility(View.GONE);
			} else {
				reloadLayer.setVisibility(View.VISIBLE);
			}
		}
}
