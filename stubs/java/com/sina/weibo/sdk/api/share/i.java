// Stand-in for the Sina Weibo SDK's multi-message share request (obfuscated class i, not served by any registry).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class i {
	/** Transaction id. */
	public String a;
	public WeiboMultiMessage b;
}
