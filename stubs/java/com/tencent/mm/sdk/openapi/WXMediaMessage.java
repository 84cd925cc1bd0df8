// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/** The shared object, e.g. a WXImageObject. */
	public Object mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;
}
