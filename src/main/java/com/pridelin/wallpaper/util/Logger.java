/*
 * Log wrapper gated by debugEnabled: while it is false nothing is logged, and debug writes nothing
 * in either state.
 */
package com.pridelin.wallpaper.util;

import android.util.Log;

public class Logger {
	private static boolean debugEnabled = false;
	public static void debug(String tag, String msg){
		if(!debugEnabled){
			return;
		}
	}
	
	public static void error(String tag, String msg){
		if(!debugEnabled){
			return;
		}

		Log.e(tag, msg);
	}
}
