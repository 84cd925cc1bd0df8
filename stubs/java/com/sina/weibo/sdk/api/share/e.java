// Stand-in for the Sina Weibo SDK's response-handler holder (obfuscated type e, not served by any registry).
package com.sina.weibo.sdk.api.share;

public interface e {

	/** Receives the Weibo client's answer to a share request. */
	public interface a_2 {
		void a(c resp);
	}
}
