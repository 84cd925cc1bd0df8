/*
 * Runs a background service that downloads APK files on a small thread pool and shows their
 * progress in the notification bar. Start commands carry an APK URL, and the service looks that
 * URL up in the shared MyApplication download table to get a DownloadInfo. DownloadThread workers
 * report back through sendMessage, and the Handler turns those messages into progress, completion,
 * failure and cancel notifications. The completion notification re-enters this same service with
 * installAction, which routes to installApk. Both the executor and the handler must exist before
 * any worker runs, so every start command calls initWorkers first.
 */
package com.pridelin.wallpaper.downloadapk.api;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.util.DownloadInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownServer extends Service {
	Context context;

	final int corePoolSize = 3;
	final int MSG_PROGRESS = 1;
	final int MSG_COMPLETE = 2;
	final int MSG_FAILED = 3;
	final int MSG_LOW_MEMORY = 10;
	final int MSG_CANCEL = 4;
	
	/**
	 * Holds running tasks keyed by APK URL, so a later cancel command can find the task that
	 * startDownload created.
	 */
	Map<String, DownloadThread> downloadTasks = new HashMap<String, DownloadThread>();
	public String installAction = "ACTION_INSTALL";

	
	/**
	 * This queue is unbounded, so the pool never grows past its three core threads. A fourth and
	 * fifth download wait in the queue until a worker frees up.
	 */
	LinkedBlockingQueue<Runnable>  taskQueue = new LinkedBlockingQueue<Runnable>();
	ExecutorService executor;
	Handler handler;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = getApplicationContext();
		if (intent != null) {
			initWorkers();
			// The extra "type" selects the operation: 2 starts a download and 5 cancels one. Any
			// other value, and the -1 default, does nothing.
			if(intent.getAction().equals("down.serve.add")){
				int type = intent.getIntExtra("type", -1);
				String apk_url = intent.getStringExtra("APK_URL");
				switch (type) {
				case 2:
					startDownload(apk_url);
					break;
				case 5:
					cancelDownload(apk_url);
					break;
				}
			}else if (intent.getAction().equals(installAction)) {
				String apkPath = intent
						.getStringExtra(DownloadExtras.apkPathKey);
				if (apkPath != null) {
					installApk(context, apkPath);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@SuppressLint("NewApi")
	private void initWorkers(){
		if(executor==null){
			executor = new ThreadPoolExecutor(corePoolSize, 4, 0L, TimeUnit.SECONDS, taskQueue);
		}
		if(handler==null){
			// The no-argument Handler binds to the looper of the thread that calls onStartCommand,
			// which is the main thread. Worker threads can therefore post here and leave the
			// notification and Toast work to that thread.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what){
					case MSG_PROGRESS://进度
						String progressKey = (String)msg.obj;
						showProgressNotification(progressKey);
						break;
					case MSG_COMPLETE:
						String storageKey = (String)msg.obj;
						// The notification id is the URL's hashCode, the same id
						// showProgressNotification uses. The completion notification therefore
						// replaces the ongoing progress one for that download.
						final int notifyId = storageKey.hashCode();
						final DownloadInfo info = MyApplication.getInstance().getDownloadInfo(storageKey);
						if(info!=null){
							// The path is built the same way DownloadThread builds its rename
							// target, apkDir + name + ".apk".
							final String path = DownloadUtils.apkDir+info.name+".apk";
							showCompleteNotification(notifyId, info.name, path);
						}
						break;
					case MSG_FAILED://下载失败时取消通知栏
						String failedKey = (String)msg.obj;
						int failedNotifyId = failedKey.hashCode();
						cancelNotification(failedNotifyId);
						break;
					case MSG_CANCEL://下载被取消时也要取消通知栏
						String cancelledKey = (String)msg.obj;
						int cancelledNotifyId = cancelledKey.hashCode();
						cancelNotification(cancelledNotifyId);
						break;
					case MSG_LOW_MEMORY:
						Toast.makeText(context, "内存不足 ", Toast.LENGTH_SHORT).show();
						break;
					}
				}
				
			};
		}
	}
	
	/**
	 * The handler is null until initWorkers runs. Workers only exist after startDownload, which
	 * always runs after initWorkers, so calls from them find it set.
	 */
	public void sendMessage(String url ,int what){
		Message msg = new Message();
		msg.obj = url;
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	
	private void startDownload(String apk_url) {
		DownloadInfo appInfo = MyApplication.getInstance().getDownloadInfo(apk_url);
		if (appInfo != null) {
			DownloadThread downloadTask = new DownloadThread(context, appInfo,this);
			executor.execute(downloadTask);
			// If the same URL is started twice, the new task replaces the earlier map entry.
			downloadTasks.put(apk_url, downloadTask);
		}
	}
	
	private void cancelDownload(String apk_url) {
		DownloadThread task = downloadTasks.get(apk_url);
		if (task != null) {
			// DownloadThread.interrupt sets the task's canceled flag. The running loop sees that
			// flag after its next read.
			task.interrupt();
			downloadTasks.remove(apk_url);
		}
		try {//休眠1ms
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		onDownloadsIdle();
	}
	
	public void onDownloadsIdle(){
		
	}
	
	
	public void showProgressNotification(String key) {
		final DownloadInfo info = MyApplication.getInstance().getDownloadInfo(key);
		if(info!=null){
			final int notifyId = key.hashCode();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent clickIntent = new Intent(context, MainActivity.class);
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
			// The notification is ongoing, so it can't be swiped away while the download runs.
			// setWhen uses the download's start timestamp, so the shown time stays fixed across
			// updates.
			nBuilder.setOngoing(true);
			nBuilder.setContentIntent(contentIntent)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_download))
			.setTicker(info.name+"正在下载中")
			.setWhen(info.timestamp)
			.setAutoCancel(true)
			.setContentTitle(info.name)
			.setContentText("下载进度 ... " + computePercent(info.downloadedBytes, info.totalBytes) + "%");
			nm.notify(notifyId, nBuilder.build());
		}
	}
	
	private void cancelNotification(int notificationId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
	}
	
	@SuppressWarnings("deprecation")
	private void showCompleteNotification(int notificationId,String appName, String apkPath) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent installIntent = new Intent();

		// Tapping the completion notification sends installAction with the file path back to this
		// service. onStartCommand then calls installApk with that path.
		installIntent.setClass(context, DownServer.class);
		installIntent.setAction(installAction);
		installIntent.putExtra(DownloadExtras.apkPathKey, apkPath);// 将apkPath放置在intent中
		// 每个通知使用自己的请求码，避免多个通知共用同一个apkPath
		PendingIntent contentIntent = PendingIntent.getService(context, notificationId, installIntent, 0);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
		nBuilder.setOngoing(false);
		nBuilder.setContentIntent(contentIntent)
		.setSmallIcon(android.R.drawable.stat_sys_download_done)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_download_done))
		.setTicker(appName+"下载完成")
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(appName)
		.setContentText("下载完成，点击安装");
		nm.notify(notificationId, nBuilder.build());
	}
	
	/**
	 * Example: 3,000,000 of 12,000,000 bytes gives 0.25 * 100, which casts to 25. The float
	 * division keeps the fraction from truncating to zero before the multiply.
	 */
	public int computePercent(float current,float total){
		return (int)((current/total)*100);
		
	}


	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from a non-activity
	 * context. Any launch failure shows a Toast instead of throwing.
	 */
	public static void installApk(Context app, String apkPath) {
		File file = new File(apkPath);
		Uri data = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		try {
			app.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(app, "文件已损坏，请重新下载!!", Toast.LENGTH_SHORT).show();
		}
	}

}
