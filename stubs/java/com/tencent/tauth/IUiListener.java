// Stand-in for the QQ SDK's share listener (com.tencent.tauth.IUiListener, not served by any registry).
package com.tencent.tauth;

public interface IUiListener {

	/** The share completed. */
	void onComplete(Object response);

	/** The share failed. */
	void onError(UiError error);

	/** The share was cancelled. */
	void onCancel();
}
