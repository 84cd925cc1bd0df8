/*
 * Turns one JSON page into WallpaperItems and pending content-provider inserts, which the caller
 * applies later. Both lists grow by one entry per row, in the order of the data array.
 */
package com.pridelin.wallpaper.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one page of a wallpaper list:
 * {"total": n, "page": p, "data": [{"id", "name", "url", "thumbUrl", "fileSize", "checksum"}, ...]}.
 * Each row is appended as a WallpaperItem and queued as an insert into the given cache uri.
 */
public class DataArrayParser extends ContentFetcher {

	public DataArrayParser(int pageNo, String keyword) {
		super(pageNo, keyword);
	}

	/**
	 * Returns the total count of the list. ratio is stored as the screen column and theme_id as
	 * the category column, and parent_category, the search terms, as the terms column when not null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int parseContent(String json, int pageIndex, ArrayList wallpapers, ArrayList<ContentProviderOperation> operations, Uri uri, int ratio, int theme_id, String parent_category) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// The total for the whole list, not the size of this page.
		int total = obj.getInt("total");
		JSONArray rows = obj.getJSONArray("data");
		for (int i = 0; i < rows.length(); i++) {
			// A missing field, or one that cannot be converted, throws JSONException and stops the
			// page; rows added before it stay in both lists.
			JSONObject row = rows.getJSONObject(i);
			WallpaperItem item = new WallpaperItem();
			item.name = row.getString("name");
			item.url = row.getString("url");
			item.thumbUrl = row.getString("thumbUrl");
			item.fileSize = row.getLong("fileSize");
			item.checksum = row.getString("checksum");
			wallpapers.add(item);

			ContentValues values = new ContentValues();
			values.put("image_id", row.getInt("id"));
			values.put("image_url", item.url);
			values.put("thumb_url", item.thumbUrl);
			values.put("thumb_or_wallpaper", 0);
			values.put("category", theme_id);
			values.put("screen", ratio);
			// Without terms, the column is left out of the insert rather than set to null.
			if (parent_category != null) {
				values.put("terms", parent_category);
			}
			operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
		}
		return total;
	}
}
