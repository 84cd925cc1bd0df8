/*
 * Queries the media store for images in one of two wallpaper folders, newest first, and turns each
 * row whose file still exists into a WallpaperItem. The list goes to the callback with the id
 * given at construction, between an onStart and an onLoaded call. run() does all the work on the
 * thread that calls it.
 */
package com.pridelin.wallpaper;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.pridelin.wallpaper.http.LoadCallback;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaStoreLoader implements Runnable {
	
	Context context;
	int bucketType = 0;
	LoadCallback callback;
	int callbackId;
	ArrayList<WallpaperItem> results;
	
	public MediaStoreLoader(Context context,int bucketType,int id,LoadCallback callback){
		this.context = context;
		this.callbackId = id;
		this.bucketType = bucketType;
		this.callback = callback;
	}

	@Override
	public void run() {
		
		if(callback!=null){
    		callback.onStart();
    	}
		
		results = new ArrayList<WallpaperItem>();
		
		// 读取指定目录下的所有图片
		String bucketString = null;
		// 1 selects wallpaperX2Dir. Any other value selects wallpaperX1Dir.
		if (bucketType == 1){
			bucketString = StorageUtils.wallpaperX2Dir.toLowerCase();
		}
		else{
			bucketString = StorageUtils.wallpaperX1Dir.toLowerCase();
		}
		
		// hashcode
		int bucketId = bucketString.hashCode();
			// Rows are matched on bucket_id against the String hashCode of the lowercased folder
			// path, which is computed just above.
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					"bucket_id = ?", new String[] { String.valueOf(bucketId) },
					"date_added DESC");
			// When the query returns no cursor, onLoaded still runs, with an empty list.
			if (cursor != null) {
				try {
				if (cursor.moveToFirst()) {
					int idColumn = cursor.getColumnIndex("_id");
					int dataColumn = cursor.getColumnIndex("_data");
					int filenameColumn = cursor
							.getColumnIndex("_display_name");
					do {
						// The media id is read as an int and widened to long.
						long id = cursor.getInt(idColumn);
						String path = cursor.getString(dataColumn);
						String fileName = cursor.getString(filenameColumn);
						File file = new File(path);
						// Rows whose file is gone from disk are skipped, so the list can be
						// shorter than the cursor.
						if (file.exists()) {
							WallpaperItem item = new WallpaperItem();
							// The fields get values unlike their names: fileSize holds the media
							// id, url holds the file path, localPath holds the display name,
							// checksum holds the content URI plus the id, and name holds the EXIF
							// camera model.
							item.fileSize = id;
							item.url = path;
							item.localPath = fileName;
							item.checksum = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
									.toString() + "/" + id;
							item.name  = readCameraModel(path);		
							results.add(item);
						}
					} while (cursor.moveToNext());
				}
				} finally {
				// The cursor is closed even when reading a row throws.
				cursor.close();
				}
			}
			
			// 通知回调
			if(callback!=null){
					callback.onLoaded(callbackId, results);
			}
	}
	
	/**
	 * Returns the EXIF model tag, or null when the tag is absent or the file cannot be read.
	 */
	private String readCameraModel(String path) {
		//ExifInterce 读取内部message
		String model = null;
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(path);
			model = exif.getAttribute(ExifInterface.TAG_MODEL);
		} catch (IOException ioe) {

		}
		return model;
	}

}
