// Stand-in for the Sina Weibo SDK's response-handler holder (IWeiboHandler, not served by any registry).
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	/** Receives the Weibo client's answer to a share request. */
	public interface Response {
		void onResponse(BaseResponse resp);
	}
}
