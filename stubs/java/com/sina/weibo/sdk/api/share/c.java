// Stand-in for the Sina Weibo SDK's share response (obfuscated class c, not served by any registry).
package com.sina.weibo.sdk.api.share;

public class c {
	/** 0 success, 1 cancelled, 2 failed. */
	public int b;
	/** Error message. */
	public String c;
}
