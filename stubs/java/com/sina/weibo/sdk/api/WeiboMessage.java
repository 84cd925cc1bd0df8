// Stand-in for the Sina Weibo SDK's WeiboMessage (not served by any registry): a single-object share message.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	/** A TextObject or an ImageObject. */
	public Object mediaObject;
}
