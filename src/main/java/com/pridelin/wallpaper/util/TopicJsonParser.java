/*
 * Parses one page of topic JSON. It appends a DownloadInfo for each element of "data" to topics,
 * and returns {totalpage, current, number of elements on this page}.
 */
package com.pridelin.wallpaper.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicJsonParser{
	/**
	 * A missing key or wrong type throws JSONException, and entries parsed before the failing one
	 * stay in topics.
	 */
	public static int[] parseTopics(String jsonString, ArrayList<DownloadInfo> topics) throws JSONException{
		int[] arr = new int[3];
		JSONObject obj = new JSONObject(jsonString);
		int total = obj.getInt("totalpage");
		int current = obj.getInt("current");
		arr[0] = total;
		arr[1] = current;
		JSONArray objs = obj.getJSONArray("data");
		int count = objs.length();
		for(int i=0,size=count;i<size;i++){
			JSONObject elem = objs.getJSONObject(i);

			DownloadInfo info = new DownloadInfo();
			info.name = elem.getString("topic_cn");
			info.packageName = elem.getString("package");
			info.iconUrl = elem.getString("icon");
			info.versionName = elem.getString("edition_name");
			// The same edition code goes into both versionCode and editionCode.
			info.versionCode = info.editionCode = elem.getInt("edition_code");
			info.size = elem.getString("size");
			// The same address goes into both url and apkUrl.
			info.url = info.apkUrl = elem.getString("address");
			topics.add(info);
		}
		arr[2] = count;
		return arr;
	}
}
