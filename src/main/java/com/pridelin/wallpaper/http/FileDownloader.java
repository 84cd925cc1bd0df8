/*
 * Streams an HTTP entity's body into a file, either overwriting it or appending to it, and reports
 * every chunk of up to 1 KB to a ProgressListener.
 */
package com.pridelin.wallpaper.http;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class FileDownloader {
    private boolean cancelled = false;

    /**
     * A blank saveAs returns null; otherwise the file is created if missing and returned. With
     * resume, offset starts at the current file length, so a 500-byte partial file and a
     * 1,000-byte body give a total of 1,500, with progress starting at 500.
     */
    public Object download(HttpEntity entity, final ProgressListener listener, String saveAs,
            boolean resume) throws IOException {
        FileOutputStream fos = null;
        InputStream is = null;
        File downFile = null;
        long offset = 0;
        if (TextUtils.isEmpty(saveAs) || saveAs.trim().length() == 0)
            return downFile;
        downFile = new File(saveAs);

        if (!downFile.exists()) {
            downFile.createNewFile();
        }
        if (cancelled)
            return downFile;
        try {
            if (resume) {
                offset = downFile.length();
                fos = new FileOutputStream(saveAs, true);
            } else
                fos = new FileOutputStream(saveAs);
            if (cancelled)
                return downFile;
            is = entity.getContent();
            long totalFileLen = entity.getContentLength();
            // An unknown length (-1, a chunked answer) is read to the end of the stream.
            totalFileLen = totalFileLen < 0 ? Long.MAX_VALUE : offset + totalFileLen;
            if (offset < totalFileLen && !cancelled) {
                int count = 0;
                byte[] buf = new byte[1024];
                // The loop stops at end of stream, at the expected total, or on cancellation, and
                // a final onProgress call with done set to true always follows it.
                while (!cancelled && offset < totalFileLen) {
                    count = is.read(buf, 0, 1024);
                    if (count <= 0)
                        break;
                    fos.write(buf, 0, count);
                    offset += count;
                    listener.onProgress(totalFileLen, offset, false);
                }
                listener.onProgress(totalFileLen, offset, true);
                // A cancel that leaves bytes unread becomes an IOException after the done
                // callback, and the finally block still closes both streams.
                if (cancelled && offset < totalFileLen)
                    throw new IOException("user stop download thread");
            }
        } finally {
            if (fos != null) {
                fos.close();
                fos = null;
            }
            if (is != null) {
                is.close();
            }
        }

        return downFile;
    }
}
