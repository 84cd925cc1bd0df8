/*
 * Fetches one screen of wallpaper entries for a list type, caches them through the image content
 * provider, and reports the result to a LoadCallback. run maps the type to a provider URI.
 * TotalCountParser then fills both the result list and a batch of provider operations, and run
 * applies that batch, first deleting the screen's old rows when refresh is 1. If the fetch does
 * not succeed and refresh is 1, loadFromCache reads the screen's cached rows back before the
 * callback fires.
 */
package com.pridelin.wallpaper.http;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.pridelin.wallpaper.util.TotalCountParser;
import com.pridelin.wallpaper.util.WallpaperItem;

import java.io.IOException;
import java.util.ArrayList;

public class ImageLoadTask implements Runnable{
	
	int requestId = 0;
	int screen = 0;
	int status = 0;//0初始状态，1加载成功，2网络错误，3数据解析错误
	String[] tags = new String[6];
	
	Context context;
	String type;
	String baseUrl;
	int refresh;
	private	LoadCallback listener;
	
	public ImageLoadTask(Context context, int requestId, String type,String baseUrl, String[] tags, int screen, int refresh, LoadCallback listener){
		this.context = context;
		this.requestId = requestId;
		this.type = type;
		this.baseUrl = baseUrl;
		this.tags = tags;
		this.screen = screen;
		this.refresh = refresh;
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
		// Any type other than these three keeps com_type 1, so the URI ends in /url/1.
		if(type.equals("new")){
			com_type = 1;	
		}
		else if(type.equals("hot")){
			com_type = 2;	
		}
		else  if(type.equals("commend")){
			com_type = 3;	
		}
		Uri listUri = Uri.parse("content://com.pridelin.wallpaper.image/url/"+com_type);
		try {
			// The parser receives refresh * 20, for example 40 when refresh is 2.
			TotalCountParser parser = new TotalCountParser(refresh * 20, baseUrl);
			// 获取壁纸总数
			int total_count = parser.fetchAndParse(data, baseUrl, contentOperations, listUri,screen,0,null);
			

			// A count of -1 or below leaves status at 0, which later triggers the cache fallback
			// on refresh.
			if(total_count > -1){
				status = 1;
			}
			else{
				status = 0;
			}
			
			
			// 刷新时先清除该屏的缓存，再写入新数据
			if(contentOperations.size() > 0){
				
				if(refresh == 1){
					context.getContentResolver().delete(listUri, "screen = " + screen, null);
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
			// A provider or batch failure (3) becomes 1 here, so it skips the cache reload and
			// reaches onRefreshed with an already cleared list.
			if(status == 3){
				status = 1;
			}
			
			if(status != 1 && refresh == 1){
				loadFromCache(listUri, data);
			}
			
			// Status 1 goes to onRefreshed; 0 and 2 go to onSuccess.
			if(listener != null){
				if(status == 1){
					listener.onRefreshed(requestId, status, data, null, refresh, screen);
				}
				else{
					listener.onSuccess(requestId, status, data, null, refresh, screen);	
				}
			}
		}
	}
	
	public void loadFromCache(Uri uri, ArrayList<WallpaperItem> itemList){
		// Cached rows for the current screen are appended to the list, not swapped in; a null
		// cursor leaves the list unchanged.
		String selection = "screen = " + screen;
		Cursor cursor =  context.getContentResolver().query(uri, null, selection, null, null);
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
}
