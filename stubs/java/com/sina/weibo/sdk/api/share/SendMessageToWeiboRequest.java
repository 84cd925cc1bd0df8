// Stand-in for the Sina Weibo SDK's single-message share request (SendMessageToWeiboRequest, not served by any registry).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest {
	/** Transaction id. */
	public String transaction;
	public WeiboMessage message;
}
