/*
 * Fetches one screen of search or category results through DataArrayParser, caches them under the
 * provider's search URI, and reports to a SearchListener. run calls onStart and lets the parser
 * fill the result list and a batch of provider operations. It then applies the batch, first
 * deleting the screen's old rows when refresh is 1. When the fetch does not succeed and refresh is
 * 1, loadFromCache fills the list from cached rows before onSuccess or onError is called.
 */
package com.pridelin.wallpaper.http;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.pridelin.wallpaper.util.DataArrayParser;
import com.pridelin.wallpaper.util.WallpaperItem;

import java.io.IOException;
import java.util.ArrayList;

public class SearchTask implements Runnable{
	
	int requestId = 0;
	int screen = 0;
	int category = 0;
	int status = 0;//0初始状态，1加载成功，2网络错误，3数据解析错误
	String terms = null;
	Context context;
	String type;
	String baseUrl;
	int refresh;
	private	SearchListener listener;
	
	public SearchTask(Context context, int requestId,int screen, int refresh, String terms, int category , String baseUrl, String[] tags, String type,SearchListener listener){
		this.context = context;
		this.requestId = requestId;
		this.screen = screen;
		this.refresh = refresh;
		this.terms = terms;
		this.category = category;

		this.baseUrl = baseUrl;
		this.type = type;
		this.listener = listener;
	}

	public void run(){
		
		if(listener != null){
			listener.onStart();
		}
		
		ArrayList<WallpaperItem> data = new ArrayList<WallpaperItem>();
		ArrayList<ContentProviderOperation>contentOperations =new ArrayList<ContentProviderOperation>();
		// 1: new, 2: hot, 3: commend
		int com_type = 1;
		// Any other type keeps com_type 1, so the URI ends in /search/1.
		if(type.equals("new")){
			com_type = 1;	
		}
		else if(type.equals("hot")){
			com_type = 2;	
		}
		else  if(type.equals("commend")){
			com_type = 3;	
		}
		Uri searchUri = Uri.parse("content://com.pridelin.wallpaper.image/search/"+com_type);
		try {
			// 获取壁纸总数
			DataArrayParser parser = new DataArrayParser(refresh * 20, baseUrl);
			// Category and terms narrow the request, and the parser also receives refresh * 20,
			// for example 20 when refresh is 1; a count of -1 or below leaves status 0.
			int total_count = parser.fetchAndParse(data, baseUrl, contentOperations, searchUri,screen,category,terms);

			if(total_count > -1){
				status = 1;
			}
			else{
				status = 0;
			}
			
			
			
			// 刷新时先清除该屏的缓存（搜索结果与分类结果分开），再写入新数据
			if(contentOperations.size() > 0){
				if(refresh == 1){
					// A baseUrl containing /search/ marks keyword results, so only this screen's
					// rows with terms are cleared; otherwise only rows whose terms is null are
					// cleared, keeping the two caches apart.
					if(baseUrl.contains("/search/")){
						context.getContentResolver().delete(searchUri, "screen = " + screen + " and terms is not null ", null);
					}
					else{
						context.getContentResolver().delete(searchUri, "screen = " + screen + " and terms is null", null);
					}
				}
				context.getContentResolver().applyBatch("com.pridelin.wallpaper.image", contentOperations);
			}
			
		} catch (IOException e) {
			status = 2;
			data.clear();
		} catch (RemoteException e) {
			status = 3;
			data.clear();
		} catch (OperationApplicationException e) {
			status = 3;
			data.clear();
		}
		finally{
			// Provider failures (3) are reported as 1, reaching onSuccess with an empty list and
			// no cache reload.
			if(status == 3){
				status = 1;
			}
			
			if(status != 1 && refresh == 1){
				loadFromCache(searchUri, data);
			}
			
			// Status 1 goes to onSuccess; 0 and 2 go to onError, possibly with cached rows.
			if(listener != null){
				if(status == 1){
					listener.onSuccess(requestId, status, data, null, refresh, screen);
				}
				else{
					listener.onError(requestId, status, data, null, refresh, screen);	
				}
			}
		}
	}
	
	public void loadFromCache(Uri uri, ArrayList<WallpaperItem> itemList){
		// For screen 2 and category 5 this reads "thumb_or_wallpaper = 0 and screen =2 and
		// category = 5"; with terms set, category is fixed at 0 and terms is bound as a selection
		// argument.
		String selection = "thumb_or_wallpaper = 0 and "+"screen ="+screen+" and "+"category"+" = "+category;
		String[] arg = null;
		if(terms != null){
			selection = "thumb_or_wallpaper = 0 and "+"screen ="+screen+" and "+"category"+" = "+ 0+" and "+"terms"+"=?";
			arg = new String[]{terms};
		}
		Cursor cursor =  context.getContentResolver().query(uri, null, selection, arg, null);
		if(cursor == null){
			return;
		}
		while(cursor.moveToNext()){
			WallpaperItem item = new WallpaperItem();
			item.url = cursor.getString(cursor.getColumnIndex("image_url"));
			item.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
			itemList.add(item);
		}
		cursor.close();
	}
	public interface SearchListener {

        void onStart();

        /**
         * run always passes null for unUsed.
         */
        void onSuccess(int requestId, int status,
                       ArrayList<WallpaperItem> data,
                       ArrayList<WallpaperItem> unUsed,
                       int refresh, int screen);

        void onError(int requestId, int status,
                       ArrayList<WallpaperItem> data,
                       ArrayList<WallpaperItem> unUsed,
                       int refresh, int screen);

    }
}
