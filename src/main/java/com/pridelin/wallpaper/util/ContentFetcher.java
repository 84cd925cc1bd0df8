/*
 * Downloads a text response and hands it to a subclass for parsing. fetchAndParse stores the
 * keyword, opens an HTTP connection to it, reads the body as GB2312 text into one string, and
 * passes it to parseContent along with the page number given at construction and the caller's
 * lists, URI and extra values. The subclass's return value comes back to the caller unless a
 * failure turns it into -1.
 */
package com.pridelin.wallpaper.util;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public abstract class ContentFetcher {
	private static String baseUrl = "http://content.example/index/content/";
	private String keyword;
	private int pageNo;
	
	public ContentFetcher(int pageNo, String keyword) {
		this.pageNo = pageNo;
		this.keyword = keyword;
	}
	
	/**
	 * The stored keyword itself is used as the full request URL, so callers of fetchAndParse must
	 * pass an absolute URL as the keyword.
	 */
	private InputStream openDefaultStream() throws IOException {
		return this.openStream(this.keyword);
	}
	
	private InputStream openStream(String url) throws IOException {
		URL requestUrl = new URL(url);
		InputStream inputStream = null;

		HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		// Any status other than 200 leaves inputStream null, which fetchAndParse turns into -1.
		int resultCode = conn.getResponseCode();
		if (resultCode == HttpURLConnection.HTTP_OK) {
			inputStream = conn.getInputStream();
		}
		return inputStream;
	}
	
	/**
	 * Connection failures happen before the try block and reach the caller as IOException. After
	 * that, it returns -1 for a non-200 status, an empty body, or anything thrown other than
	 * JSONException. A JSONException leaves the result at 0.
	 */
	public int fetchAndParse(ArrayList<WallpaperItem> wallpapers, String keyword, ArrayList<ContentProviderOperation> operations, Uri uri, int ratio, int theme_id, String parent_category) throws IOException{
		this.keyword = keyword;
		InputStream stream = openDefaultStream();
		if (stream == null) {
			return -1;
		}
		int ret = 0;
		try{
    		BufferedReader reader = new BufferedReader(
    				new InputStreamReader(stream, "gb2312"), 8);
			StringBuilder sb = new StringBuilder();
            String line = null; 
            while ((line = reader.readLine()) != null) 
            { 
                sb.append(line + "\n"); 
            }
            stream.close();
            String json = sb.toString();
            
            if(json == null || json.length() == 0){
            	return -1;
            }

            ret = parseContent(json, pageNo, wallpapers, operations, uri, ratio, theme_id, parent_category);
		} catch (JSONException e) {
		} catch(Throwable e){
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Subclasses fill wallpapers and operations from the JSON and return their own count or
	 * status, which fetchAndParse passes through unchanged.
	 */
	public abstract int parseContent(String json, int pageIndex, ArrayList wallpapers, ArrayList<ContentProviderOperation> operations, Uri uri, int ratio, int theme_id, String parent_category) throws JSONException;
}
