// Stand-in for the Sina Weibo SDK's share response (BaseResponse, not served by any registry).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	/** 0 success, 1 cancelled, 2 failed. */
	public int errCode;
	/** Error message. */
	public String errMsg;
}
