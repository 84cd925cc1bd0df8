// Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		/** Send to a chat. */
		public static final int WXSceneSession = 0;
		/** Send to the Moments timeline. */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
