/*
 * Plain mutable record with public fields, shared by the parser, the download thread and the list
 * screen; state holds one of the STATE_ constants.
 */
package com.pridelin.wallpaper.util;

/**
 * One recommended app and the state of its apk download. TopicJsonParser fills the description;
 * the download thread fills the byte counts, state and start time.
 */
public class DownloadInfo {
	public static final int STATE_IDLE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_NO_WIFI = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_FAILED = 4;

	public String name;
	public String packageName;
	/** Apk address: url is the download key, apkUrl the key the list screen uses; both hold it. */
	public String url;
	public String apkUrl;
	public String iconUrl;
	public String versionName;
	public int versionCode;
	/** Same value as versionCode; stored with the download row. */
	public int editionCode;
	public String size;

	/**
	 * New records start idle until a download begins.
	 */
	public int state = STATE_IDLE;
	public long downloadedSize;
	public int totalBytes;
	public long downloadedBytes;
	public long timestamp;
}
