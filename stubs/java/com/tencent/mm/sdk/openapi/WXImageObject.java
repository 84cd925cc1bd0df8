// Stand-in for the WeChat SDK's WXImageObject (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

public class WXImageObject {
	private String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}

	@Override
	public String toString() {
		return "image " + imagePath;
	}
}
