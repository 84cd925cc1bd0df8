// Stand-in for the Sina Weibo SDK's share-API factory (obfuscated class m, not served by any registry).
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class m {

	/** Creates the share API for the given app key. */
	public static f a(Context context, String appKey) {
		return new f(appKey);
	}
}
