// Stand-in for the Sina Weibo SDK's single-message share request (obfuscated class g, not served by any registry).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class g {
	/** Transaction id. */
	public String a;
	public WeiboMessage b;
}
