// Stand-in for the Sina Weibo SDK's ImageObject (not served by any registry): the image of a share.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	private int width;
	private int height;

	public void setImageObject(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	@Override
	public String toString() {
		return "image " + width + "x" + height;
	}
}
