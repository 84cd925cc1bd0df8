// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi, not served by any registry).
// The API it returns answers as an installed WeChat would: installed, API supported, every request
// accepted; each request is logged.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInApi();
	}

	private static class StandInApi implements IWXAPI {
		private static final String TAG = "WeChatStandIn";

		@Override
		public boolean registerApp(String appId) {
			Log.i(TAG, "registerApp " + appId);
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public boolean sendReq(SendMessageToWX.Req req) {
			WXMediaMessage msg = req.message;
			Log.i(TAG, "sendReq " + req.transaction + " scene " + req.scene + ": title \"" + msg.title
					+ "\", description \"" + msg.description + "\", " + msg.mediaObject + ", thumb "
					+ (msg.thumbData == null ? 0 : msg.thumbData.length) + " bytes");
			return true;
		}
	}
}
