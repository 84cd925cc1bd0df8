/*
 * Downloads one APK over HTTP into a ".temp" file and tracks its progress in three places: the
 * DownLoadProvider table, the MyApplication download table and broadcasts on "down.serve.doing".
 * It sends progress, cancel, failure, low-storage and completion events back to DownServer through
 * sendMessage. When the download finishes, it renames the file to ".apk" and launches
 * installation. run() always removes the provider row and any leftover temp file, whatever the
 * outcome.
 */
package com.pridelin.wallpaper.downloadapk.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.pridelin.wallpaper.provider.DownLoadProvider;
import com.pridelin.wallpaper.util.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadThread extends Thread {

	DownloadInfo appInfo;
	Context context;
	String downloadDir = DownloadUtils.apkDir;
	MyApplication app;
	/**
	 * This is the only cancellation signal the loop checks. run() executes on an executor worker
	 * rather than as this Thread started on its own.
	 */
	volatile boolean canceled = false;
	DownServer service;
	public DownloadThread(Context context, DownloadInfo info,DownServer service) {
		this.appInfo = info;
		this.context = context;
		ensureDownloadDir();
		app = MyApplication.getInstance();
		this.service = service;
	}

	private void ensureDownloadDir() {
		File downFile = new File(downloadDir);
		if (!downFile.exists()) {
			downFile.mkdirs();
		}
	}

	

	@Override
	public void run() {
		try {
			downloadFile();
		}catch (SocketTimeoutException e) {
			e.printStackTrace();
			onFailed(appInfo);
		} catch (ConnectTimeoutException e) {
			onFailed(appInfo);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			onFailed(appInfo);
			e.printStackTrace();
		} catch (IOException e) {
			onFailed(appInfo);
			e.printStackTrace();
		} catch (InterruptedException e) {
			onFailed(appInfo);
			e.printStackTrace();
		}finally{
			// This cleanup runs after success, failure and cancel alike. After a successful
			// rename, the temp file no longer exists, so only the provider row is deleted.
			app.getContentResolver().delete(DownLoadProvider.CONTENT_URI,"apk_address = ?",new String[]{appInfo.url});
			File temp = new File(DownloadUtils.apkDir + appInfo.name + ".temp");
			if (temp.exists()) {
				temp.delete();
			}
		}
	}
	
	private void downloadFile() throws IOException, InterruptedException {
		if (appInfo == null) {
			return;
		}
		ContentValues values = new ContentValues();
    	// The row starts with progress 0 and state 1. The loop later updates it to state 2 with
    	// the current percent, and it is deleted when the loop ends.
    	values.put("apk_address", appInfo.url);
    	values.put("apk_progress", 0);
    	values.put("apk_edition_code", appInfo.editionCode);
    	values.put("apk_name", appInfo.name);
    	values.put("apk_state", 1);
		app.getContentResolver().insert(DownLoadProvider.CONTENT_URI, values);
		String destPath = downloadDir + appInfo.name + ".temp";
		File dest = new File(destPath);
		// Any earlier partial file is discarded, so each download starts from byte zero.
		if (dest.length()>0) {//用完即删
			dest.delete();
		}

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet httpGet = new HttpGet(appInfo.url);
		HttpResponse httpResponse = httpClient.execute(httpGet);
		int code = httpResponse.getStatusLine().getStatusCode();
		long contentLength = httpResponse.getEntity().getContentLength();
		// The length is narrowed to int, while the checks below compare against the full long
		// contentLength.
		appInfo.totalBytes = (int) (contentLength);

		// A response with no declared length, reported as -1, counts as a failure because progress
		// percent and the completion check both need a known size.
		if(contentLength<=0){
			onFailed(appInfo);
			return;
		}
		// 剩余磁盘空间足够才下载
		long available = DownloadUtils.getAvailableStorage();
		// getAvailableStorage returns 0 when storage is unmounted, so that case also lands here
		// and reports low storage.
		if (contentLength > available) {
			onFailed(appInfo);
    		service.sendMessage(appInfo.url, service.MSG_LOW_MEMORY);
			return;
		}
		InputStream inputStream = httpResponse.getEntity().getContent();
	
		byte[] buffer = new byte[800 * 1024];
		RandomAccessFile randomAccessFile = null;
		int len = 0;
		long progress = 0;
		randomAccessFile = new RandomAccessFile(dest, "rw");
		try {
		// progress is always 0 at this point, so writing begins at the start of the file.
		randomAccessFile.seek(progress);
		String storageKey = appInfo.url;
		int loop = 0;
		int percent = 0;
		
		appInfo.state = DownloadInfo.STATE_DOWNLOADING;
		appInfo.timestamp = System.currentTimeMillis();
		while ((len = inputStream.read(buffer)) != -1) {
			// The check comes after a read, so the chunk just read is dropped. The cancel path
			// sends MSG_CANCEL and a type 5 broadcast, but not onFailed.
			if(canceled){
    			service.sendMessage(appInfo.url, service.MSG_CANCEL);
    			Intent cancel = new Intent("down.serve.doing");
    			cancel.putExtra("type", 5);
    			cancel.putExtra(DownloadExtras.apkUrlKey, appInfo.url);
    			context.sendBroadcast(cancel);
    			break;
			}
			randomAccessFile.write(buffer, 0, len);
			progress += len;
			appInfo.downloadedBytes = progress;
			loop += 1;
			// Progress is persisted every fifth read. Example: 4,000,000 of 10,000,000 bytes gives
			// 40, which is stored as apk_progress and sent as "rate" in a type 3 broadcast.
			if (loop % 5 == 0) {
				float a = progress;
				percent = (int) (a / appInfo.totalBytes * 100);
				//保存到全局下载统计表
				app.putDownloadInfo(storageKey, appInfo);
				//进度条更新
				ContentValues progressValues = new ContentValues();
		    	progressValues.put("apk_progress", percent);
		    	progressValues.put("apk_state", 2);
				app.getContentResolver().update(DownLoadProvider.CONTENT_URI, progressValues, "apk_address = ?",new String[]{appInfo.url});
    	        Intent update = new Intent("down.serve.doing");
    	        update.putExtra("type", 3);
    	        update.putExtra(DownloadExtras.apkUrlKey, appInfo.url);
    	        update.putExtra("rate",percent);
    	        context.sendBroadcast(update);
			}
			// The notification is refreshed every fifteenth read, less often than the provider and
			// broadcast updates.
			if (loop % 15 == 0) {
				service.sendMessage(appInfo.url, service.MSG_PROGRESS);
			}
			Thread.sleep(5);
		}
		File appFile = new File(downloadDir + appInfo.name + ".apk");
		app.getContentResolver().delete(DownLoadProvider.CONTENT_URI,"apk_address = ?",new String[]{appInfo.url});
		// Success needs HTTP 200 and a file at least as long as the declared length. A cancelled
		// loop leaves the file short, so it falls to the else branch.
		if (code == 200 && contentLength > 0
				&& dest.length() >= contentLength) {
			boolean isOk = dest.renameTo(appFile);
			appInfo.state = DownloadInfo.STATE_COMPLETED;
			appInfo.downloadedBytes = contentLength;
			if (isOk) {
				appInfo.state = DownloadInfo.STATE_COMPLETED;
				app.putDownloadInfo(storageKey, appInfo);
				onCompleted(appInfo);
			} else {
	            onFailed(appInfo);
			}
		} else {
			// this means this file is not completed
			File temp = new File(DownloadUtils.apkDir + appInfo.name + ".temp");
			if (temp.exists()) {
				temp.delete();
			}
	
			// A cancelled download already reported itself in the loop, so only a genuinely short
			// or non-200 download reports failure here.
			if (!this.canceled) {
				appInfo.state = DownloadInfo.STATE_FAILED;
				app.putDownloadInfo(storageKey, appInfo);
				onFailed(appInfo);
			}
		}
		} finally {
		inputStream.close();
		randomAccessFile.close();
		}
	}
	
	public void onFailed(DownloadInfo info){
		if (info != null) {
			// This reads appInfo rather than the info argument. info is only checked for null and
			// used for the broadcast URL.
			appInfo.state = DownloadInfo.STATE_FAILED;
			app.putDownloadInfo(appInfo.url, appInfo);
	        Intent update = new Intent("down.serve.doing");
	        // Type 7 marks failure on the shared broadcast action, alongside 3 for progress, 5 for
	        // cancel and 6 for completion.
	        update.putExtra("type", 7);
	        update.putExtra(DownloadExtras.apkUrlKey, info.url);
	        context.sendBroadcast(update);
    		service.sendMessage(appInfo.url, service.MSG_FAILED);
		}
	}
	
	public void onCompleted(DownloadInfo info){
		service.sendMessage(appInfo.url, service.MSG_COMPLETE);
        Intent update = new Intent("down.serve.doing");
        update.putExtra("type", 6);
        update.putExtra(DownloadExtras.apkUrlKey, info.url);
        context.sendBroadcast(update);
		// context is the service's application context, so DownloadUtils.installApk reaches its
		// final startActivity fallback.
		DownloadUtils.installApk(context, downloadDir + appInfo.name+ ".apk");
	}

	@Override
	public void interrupt() {
		// The flag is set before the super call, so the read loop observes the cancel regardless
		// of the thread's interrupt state.
		canceled = true;
		super.interrupt();
	}

}
