// Stand-in for the Sina Weibo SDK's WeiboMultiMessage (not served by any registry): text plus image in one share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
