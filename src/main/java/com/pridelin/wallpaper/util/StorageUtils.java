/*
 * Defines a fixed set of directories under an app folder on external storage: a general cache,
 * plus thumbnail caches, wallpaper caches and saved wallpapers, each in x1 and x2 variants. It
 * checks that storage is mounted, creates directories, reports device and folder sizes, and
 * empties the caches. The size getters also create any directory they find missing, so merely
 * reading sizes can change the file system. Emptying removes files but leaves the directory tree
 * in place.
 */
package com.pridelin.wallpaper.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

	/**
	 * Computed once, when the class is loaded; every other path is built from it.
	 */
	public final static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()+
			File.separatorChar+"pridelin_wallpaper";
	public static final String cacheDir = rootDir + File.separatorChar+"cache";
	
	public static final String thumbCacheX2Dir = rootDir + File.separatorChar+"thumb_cache_x2";
	public static final String wallpaperCacheX2Dir = rootDir + File.separatorChar+"wallpaper_cache_x2";
	public static final String wallpaperX2Dir = rootDir + File.separatorChar+"wallpaper_x2";
	
	public static final String thumbCacheX1Dir = rootDir + File.separatorChar+"thumb_cache_x1";
	public static final String wallpaperCacheX1Dir = rootDir + File.separatorChar+"wallpaper_cache_x1";
	public static final String wallpaperX1Dir = rootDir + File.separatorChar+"wallpaper_x1";
	
	/**
	 * When storage is mounted this also creates the base directories, so callers can write as soon
	 * as it returns true.
	 */
	public static boolean isStorageReady(){
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){
			createDirectories();
			return true;
		}
		return false;
	}
	
	/**
	 * Creates the root, the cache and both wallpaper directories. The thumbnail and wallpaper
	 * cache directories are created only by the size getters. mkdirs also creates missing parents,
	 * and its result is ignored, so a failure goes unreported.
	 */
	public static void createDirectories(){
		File file = new File(rootDir);
		if(!file.exists() || !file.isDirectory()){
			file.mkdirs();
		}
		
		file = new File(cacheDir);
		if(!file.exists() || !file.isDirectory()){
			file.mkdirs();
		}

		//x1
		file = new File(wallpaperX1Dir);
		if(!file.exists() || !file.isDirectory()){
			file.mkdirs();
		}
		
		//x2
		file = new File(wallpaperX2Dir);
		if(!file.exists() || !file.isDirectory()){
			file.mkdirs();
		}

	}
	
	/**
	 * StatFs returns int block counts and sizes; they are widened to long before multiplying. For
	 * example 4096-byte blocks times 8,000,000 blocks is about 32.8 GB, which would overflow int.
	 */
	public static long getTotalSize(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}
	
	public static long getAvailableSize(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	/**
	 * Sums thumb_cache_x1 and thumb_cache_x2. A missing root or cache directory is created with
	 * single-level mkdir and counts as 0 bytes.
	 */
	public static long getThumbCacheSize(){
		long size = 0;
		File dir = new File(rootDir);
		if(dir.exists() && dir.isDirectory()){
			dir = new File(thumbCacheX1Dir);
			if(dir.exists() && dir.isDirectory()){
				size += getFolderSize(dir);
			}else{
				dir.mkdir();
			}
		}else{
			dir.mkdir();
			dir = new File(thumbCacheX1Dir);
			dir.mkdir();
		}
		dir = new File(rootDir);
		if(dir.exists() && dir.isDirectory()){
			dir = new File(thumbCacheX2Dir);
			if(dir.exists() && dir.isDirectory()){
				size += getFolderSize(dir);
			}else{
				dir.mkdir();
			}
		}else{
			dir.mkdir();
			dir = new File(thumbCacheX2Dir);
			dir.mkdir();
		}
		return size;
	}
	
	/**
	 * Same pattern as getThumbCacheSize, applied to the two wallpaper cache directories.
	 */
	public static long getWallpaperCacheSize(){
		long size = 0;
		File dir = new File(rootDir);
		if(dir.exists() && dir.isDirectory()){
			dir = new File(wallpaperCacheX1Dir);
			if(dir.exists() && dir.isDirectory()){
				size += getFolderSize(dir);
			}else{
				dir.mkdir();
			}
		}else{
			dir.mkdir();
			dir = new File(wallpaperCacheX1Dir);
			dir.mkdir();
		}
		dir = new File(rootDir);
		if(dir.exists() && dir.isDirectory()){
			dir = new File(wallpaperCacheX2Dir);
			if(dir.exists() && dir.isDirectory()){
				size += getFolderSize(dir);
			}else{
				dir.mkdir();
			}
		}else{
			dir.mkdir();
			dir = new File(wallpaperCacheX2Dir);
			dir.mkdir();
		}
		return size;
	}
	
	/**
	 * Same pattern for the single general cache directory.
	 */
	public static long getCacheSize(){
		long size = 0;
		File dir = new File(rootDir);
		if(dir.exists() && dir.isDirectory()){
			dir = new File(cacheDir);
			if(dir.exists() && dir.isDirectory()){
				size += getFolderSize(dir);
			}else{
				dir.mkdir();
			}
		}else{
			dir.mkdir();
			dir = new File(cacheDir);
			dir.mkdir();
		}
		return size;
	}
	
	/**
	 * Empties both thumbnail caches. The directories and any subdirectories remain, now without
	 * files.
	 */
	public static void clearThumbCaches(){
		File dir = new File(thumbCacheX1Dir);
		deleteRecursively(dir);
		dir = new File(thumbCacheX2Dir);
		deleteRecursively(dir);
	}
	

	public static void clearWallpaperCaches(){
		File dir = new File(wallpaperCacheX1Dir);
		deleteRecursively(dir);
		dir = new File(wallpaperCacheX2Dir);
		deleteRecursively(dir);
	}
	
	public static void clearCache(){
		File dir = new File(cacheDir);
		deleteRecursively(dir);
	}
	
	/**
	 * Recurses into subdirectories but deletes only files, so the directory tree survives. A path
	 * that doesn't exist, or isn't a directory, is left untouched.
	 */
	private static void deleteRecursively(File dir){
		if(dir.exists() && dir.isDirectory()){
			File[] files = dir.listFiles();
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					deleteRecursively(files[i]);
				}else{
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * Adds file lengths recursively; directory entries themselves contribute nothing.
	 */
	private static long getFolderSize(File dir){
	       long size = 0;
	        File[] subFiles = dir.listFiles();
	        for(int i=0;i<subFiles.length;i++){
	            if(subFiles[i].isDirectory()){
	                size += getFolderSize(subFiles[i]);  
	            } else{  
	                size += subFiles[i].length();  
	            }  
	        }
	        return size;
	}
	
	/**
	 * The part after the dot is the remainder in the next smaller unit, not a decimal fraction.
	 * 1,610,612,736 bytes gives 1 GB and 512 MB, so "1.512GB". 2,560 bytes gives "2KB", since KB
	 * shows no remainder.
	 */
	public static String formatSize(long size){
		String text = "";
		long g = 1024 * 1024 * 1024;
		long m = 1024 * 1024;
		long k = 1024;
		if((size/g) > 0){
			text += (size/g)+".";
			text += ((size % g) / m) + "GB";
		} else if ((size/m) > 0){
			text += (size/m)+".";
			text += ((size % m) / k) + "MB";
		} else if ((size/k) > 0){
			text += (size/k) + "KB";
		} else {
			text += size + "B";
		}
		return text;
	}
}
