/*
 * Serializable bean with getters and setters; a new instance has null strings and forced set to
 * false until the parser fills it.
 */
package com.pridelin.wallpaper.util;

import java.io.Serializable;

/**
 * A published version of the app: its version name, the apk address, and whether the update is
 * forced. Sent between the update service and the screens as an intent extra.
 */
public class UpdateInfo implements Serializable {
	/**
	 * A fixed value, so serialized instances keep matching the class as long as its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String url;
	private String versionName;
	private boolean forced;

	public UpdateInfo() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/** True when the update is forced. */
	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}
}
