// Stand-in for the QQ connect SDK's obfuscated class com.tencent.connect.b.b (not served by any registry).
// Its static a(appId, context) sets the SDK up for the app; nothing is needed here.
package com.tencent.connect.b;

import android.content.Context;

public class b {

	public static void a(String appId, Context context) {
	}
}
