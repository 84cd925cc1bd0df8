/*
 * Holds one wallpaper's remote URLs, checksum, size, name and download state.
 */
package com.pridelin.wallpaper.util;

public class WallpaperItem {
	public String url;
	public String thumbUrl;
	public String checksum;
	public long fileSize;
	public String name;
	public boolean downloaded = false;
	public String localPath;
}
