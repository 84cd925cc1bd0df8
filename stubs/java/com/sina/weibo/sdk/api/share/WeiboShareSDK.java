// Stand-in for the Sina Weibo SDK's share-API factory (WeiboShareSDK, not served by any registry).
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

	/** Creates the share API for the given app key. */
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI(appKey);
	}
}
