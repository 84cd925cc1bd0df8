// Stand-in for the Sina Weibo SDK's multi-message share request (SendMultiMessageToWeiboRequest, not served by any registry).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
	/** Transaction id. */
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
