/*
 * Process-wide holder of DownloadInfo objects keyed by APK URL, shared by the service and its
 * download threads.
 */
package com.pridelin.wallpaper.downloadapk.api;

import android.app.Application;

import com.pridelin.wallpaper.util.DownloadInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Global Application instance.
 */
public class MyApplication extends Application {

	static MyApplication instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this runs.
		instance = this;
	}
	
	public static MyApplication getInstance() {
		return instance;
	}
	
	Map<String, DownloadInfo> downloadInfos;
	/**
	 * The map is created lazily on first put or get. All three methods lock this instance, so
	 * worker threads and the main thread see one consistent table.
	 */
	public synchronized void putDownloadInfo(String key, DownloadInfo download) {
		if (downloadInfos == null) {
			downloadInfos = new HashMap<String, DownloadInfo>();
		}
		synchronized (downloadInfos) {
			downloadInfos.put(key, download);
		}
	}
	public synchronized DownloadInfo getDownloadInfo(String key) {
		if (downloadInfos == null) {
			downloadInfos = new HashMap<String, DownloadInfo>();
		}
		return downloadInfos.get(key);
	}
	/**
	 * Removing from a table that was never created does nothing.
	 */
	public synchronized void removeDownloadInfo(String key) {
		if (downloadInfos != null) {
			downloadInfos.remove(key);
		}
	}
}
