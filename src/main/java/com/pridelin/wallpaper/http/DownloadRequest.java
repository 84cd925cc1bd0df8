/*
 * Executes one HTTP request through the shared client on AsyncTask's background thread and reports
 * start, progress and outcome to a ResponseHandler. doInBackground stores failures in fields
 * instead of throwing. onPostExecute then chooses onFailure or onSuccess depending on whether
 * error is set.
 */
package com.pridelin.wallpaper.http;

import android.os.AsyncTask;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Runs one request of AsyncHttpClient. Params: [0] the HttpUriRequest; for a download also
 * [1] the target path and [2] whether to append to it. A download delivers the File, any other
 * request the body as a String. All callbacks run on the main thread.
 */
public class DownloadRequest<T> extends AsyncTask<Object, Object, Object> {
	private final DefaultHttpClient client;
	private final HttpContext context;
	private final ResponseHandler<T> callback;
	private final String charset;

	/**
	 * Written in doInBackground and read in onPostExecute; whether error is set decides which
	 * callback runs.
	 */
	private Throwable error;
	private int errorCode;
	private String errorMsg;

	public DownloadRequest(DefaultHttpClient client, HttpContext context, ResponseHandler<T> callback, String charset) {
		this.client = client;
		this.context = context;
		this.callback = callback;
		this.charset = charset;
	}

	@Override
	protected void onPreExecute() {
		callback.onStart();
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpUriRequest request = (HttpUriRequest) params[0];
		String target = null;
		boolean append = false;
		// Exactly three params mean a download; any other length reads the body as a string.
		if (params.length == 3) {
			target = (String) params[1];
			append = (Boolean) params[2];
			// Appending resumes the file: ask only for the bytes after what is already there.
			File file = new File(target);
			if (append && file.exists() && file.length() > 0) {
				// A partial file of 1000 bytes requests bytes=1000-, which is the rest of the
				// resource.
				request.addHeader("Range", "bytes=" + file.length() + "-");
			}
		}
		ProgressListener listener = new ProgressListener() {
			@Override
			public void onProgress(long total, long current, boolean done) {
				// Posts total and current to the main thread as boxed longs, which
				// onProgressUpdate casts back.
				publishProgress(total, current);
			}
		};
		try {
			HttpResponse response = client.execute(request, context);
			StatusLine status = response.getStatusLine();
			// Any status of 300 or more, redirects included, fails with the status code and its
			// reason phrase.
			if (status.getStatusCode() >= 300) {
				errorCode = status.getStatusCode();
				errorMsg = status.getReasonPhrase();
				error = new Exception(errorCode + " " + errorMsg);
				// Reads the body away so the connection goes back to the pool.
				EntityUtils.consume(response.getEntity());
				return null;
			}
			if (target != null) {
				return new FileDownloader().download(response.getEntity(), listener, target, append);
			}
			return new ResponseReader().readString(response.getEntity(), listener, charset);
		} catch (Exception e) {
			error = e;
			// Code 0 marks a failure with no HTTP status, such as a network or I/O error.
			errorCode = 0;
			errorMsg = e.getMessage();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		callback.onProgress((Long) values[0], (Long) values[1]);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		if (error != null) {
			callback.onFailure(error, errorCode, errorMsg);
		} else {
			callback.onSuccess((T) result);
		}
	}
}
