// Stand-in for the QQ SDK's entry object (com.tencent.tauth.Tencent, not served by any registry).
// It answers as an installed QQ would: every share to Qzone is accepted, logged, and answered as completed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;

public class Tencent {
	private static final String TAG = "QQStandIn";

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	/** Creates the entry object for the app id. */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Shares to Qzone; the listener gets the answer. */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		StringBuilder sent = new StringBuilder();
		for (String key : params.keySet()) {
			sent.append(' ').append(key).append('=').append(params.get(key));
		}
		Log.i(TAG, "shareToQzone " + appId + ":" + sent);
		listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
	}
}
