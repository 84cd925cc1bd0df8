/*
 * Receives total and current byte counts, with done true on the final call of a transfer.
 */
package com.pridelin.wallpaper.http;

public interface ProgressListener {
    public void onProgress(final long total, final long current, final boolean done);
}
