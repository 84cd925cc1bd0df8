/*
 * Classifies the active network as 0 (no connection, or no connectivity service), 1 (Wi-Fi) or 2
 * (any other connected type). As a side effect it records in isWap whether a non-Wi-Fi network's
 * extra info contains "wap", compared in lower case.
 */
package com.pridelin.wallpaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * Changed only when getNetworkType returns 2; otherwise it keeps the value from the last such
	 * call.
	 */
	public static boolean isWap = false;
	public static int getNetworkType(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return 0;
		} else {
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isAvailable()
					&& activeNetwork.isConnected()) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					return 1;
				} else {
					if (activeNetwork.getExtraInfo() != null) {
						if (activeNetwork.getExtraInfo().toLowerCase()
								.contains("wap")) {
							isWap = true;
						} else {
							isWap = false;
						}
					} else {
						isWap = false;
					}
					return 2;
				}
			}
		}
		return 0;
	}
}
