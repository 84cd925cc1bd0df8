// Stand-in for the QQ SDK's share listener (obfuscated com.tencent.tauth.b, not served by any registry).
package com.tencent.tauth;

public interface b {

	/** The share completed. */
	void a(Object response);

	/** The share failed. */
	void a(d error);

	/** The share was cancelled. */
	void a();
}
