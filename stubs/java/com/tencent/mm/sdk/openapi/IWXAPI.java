// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
