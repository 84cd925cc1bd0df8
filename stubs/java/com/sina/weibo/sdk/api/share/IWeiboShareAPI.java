// Stand-in for the Sina Weibo SDK's share API (IWeiboShareAPI, not served by any registry).
// It answers as an installed Weibo client would: supported, a recent API level, every request accepted.
// Each request is logged, and the "client" then returns to the sending activity with a success answer
// (a new intent to that activity), which handleWeiboResponse hands to the response handler.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class IWeiboShareAPI {
	private static final String TAG = "WeiboStandIn";
	private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";

	private final String appKey;

	IWeiboShareAPI(String appKey) {
		this.appKey = appKey;
	}

	/** Registers the app with the client. */
	public boolean registerApp() {
		Log.i(TAG, "registerApp " + appKey);
		return true;
	}

	/** Whether the client is installed and supports the share API. */
	public boolean isWeiboAppSupportAPI() {
		return true;
	}

	/** The API level the client supports. */
	public int getWeiboAppSupportAPI() {
		return 10351;
	}

	/** Sends a text-and-image request. */
	public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
		Log.i(TAG, "share multi message " + request.transaction + ": " + request.multiMessage.textObject + ", "
				+ request.multiMessage.imageObject);
		answer(activity);
		return true;
	}

	/** Sends a single-object request. */
	public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
		Log.i(TAG, "share message " + request.transaction + ": " + request.message.mediaObject);
		answer(activity);
		return true;
	}

	/** Hands a client answer carried by the intent to the handler; false when the intent carries none. */
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
			return false;
		}
		BaseResponse resp = new BaseResponse();
		resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
		handler.onResponse(resp);
		return true;
	}

	private void answer(Activity activity) {
		Intent intent = new Intent(activity, activity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EXTRA_ERRCODE, 0);
		activity.startActivity(intent);
	}
}
