/*
 * Base callback whose hooks are empty until a subclass overrides them; it carries a caller-chosen
 * code and Bundle, and always reports auto-retry on with a 1000 ms delay.
 */
package com.pridelin.wallpaper.http;

import android.os.Bundle;

public class ResponseHandler<T> {
	private int code;
	private Bundle extras;
	private boolean autoRetry = true;
	private int retryDelay = 1000;
	
	public ResponseHandler(int code, Bundle extras) {
		this.code = code;
		this.extras = extras;
	}
	public void onStart() {    }
	public void onProgress(long total, long current) {    }
    public void onSuccess(final T result)  {    }
	public void onFailure(Throwable t, int errorNo, String errorMsg) {    }
    
	public int getCode() {
		return code;
	}
	public Bundle getExtras() {
		return extras;
	}
	
	public boolean getAutoRetry() {
		return autoRetry;
	}
	public int getRetryDelay() {
		return retryDelay;
	}
}
