/*
 * A background service that checks a remote update descriptor, then downloads and installs a newer
 * APK. onStartCommand dispatches on the intent action: the check action runs checkVersion on a
 * CheckVersionTask away from the main thread, and the download actions start downloadUpdate on a
 * new thread. Worker threads send messages to handler, which runs on the main looper and
 * broadcasts progress, updates notifications, shows a toast or starts the installer. Broadcasts
 * carry a permission so only holders receive them. forceUpdate, set by the last check, decides
 * whether a FileNotFoundException ends the process.
 */
package com.pridelin.wallpaper.http;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pridelin.wallpaper.util.UpdateInfo;
import com.pridelin.wallpaper.util.UpdateUtils;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    NotificationCompat.Builder notificationBuilder;
    public static String TAG = UpdateService.class.getSimpleName();
	/**
	 * The APK is saved next to this directory as wallpaper.apk, not inside it.
	 */
	public static final String wallpaperDir = Environment.getExternalStorageDirectory()
		      + File.separator + "wallpaper"; 

	  private final String updateUrl = "http://setup.updates.example/wallpaper.xml";
	  private boolean forceUpdate = false;
	
	/**
	 * Used as both the connect timeout and the read timeout in downloadFile.
	 */
	private static int TIMEOUT = 5 * 1000;
	
	private Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            
            AsyncTask<Void, Void, Void> task = null;
            // 检查更新
            if (action.equals("com.pridelin.wallpaper_check_app_version_action")) {
            	// _type defaults to 1, and checkVersion shows the up-to-date toast only when the
            	// type is not 1.
            	int type = intent.getIntExtra("_type", 1);
            	task = 
            			new CheckVersionTask(
    					true,
    					type
					)
				;
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
            } else if (action.equals("com.pridelin.wallpaper.download.action")) {
            	// 下载更新包
            	UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("_info");
            	if (info != null) {
            		// The downloading flag drops a second download request while one is running;
            		// the redownload branch below does not check it.
            		if (downloading == false)
            			downloadUpdate(info);
            	}
            } else if (action.equals("com.pridelin.wallpaper.redownload.action")) {
            	// 下载更新包(重新下载)
            	String url = intent.getStringExtra("_url");
				if (TextUtils.isEmpty(url) == false) {
	            	UpdateInfo info = new UpdateInfo();
					info.setUrl(url);
            		downloadUpdate(info);
            	}
            }
        }
	    
	    
	    // START_NOT_STICKY means the system will not recreate the service to redeliver an intent.
	    return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void checkVersion(int type) {
	    UpdateInfo info = UpdateUtils.checkUpdate(context, updateUrl);
	    if (info != null) {
	    	forceUpdate = info.isForced();
	    	String verName = "1.0";
			try {
				verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// All three outcomes broadcast the same action with _type, and only a strictly newer
			// remote version adds _info, so receivers can tell whether an update was found by its
			// presence. If the installed version name cannot be read, "1.0" is used instead.
			if (!TextUtils.isEmpty(info.getVersionName())
					&& compareVersion(info.getVersionName(), verName) > 0) {
				Intent update = new Intent("com.pridelin.wallpaper_find_new_version");
				update.putExtra("_type", type);
				update.putExtra("_info", info);
				context.sendBroadcast(update, "com.pridelin.wallpaper.permission.UPDATE");
			} else {
				Intent update = new Intent("com.pridelin.wallpaper_find_new_version");
				update.putExtra("_type", type);
				context.sendBroadcast(update, "com.pridelin.wallpaper.permission.UPDATE");
		    	if (type != 1) {
		    		handler.sendEmptyMessage(MSG_NEWEST_VERSION);
		    	}
			}
	    } else {
			Intent update = new Intent("com.pridelin.wallpaper_find_new_version");
			update.putExtra("_type", type);
			context.sendBroadcast(update, "com.pridelin.wallpaper.permission.UPDATE");
	    }
	    
	}
	
	/** Compares version names part by part, numbers as numbers: 1.10 is newer than 1.9. */
	private static int compareVersion(String a, String b) {
		// A missing trailing part counts as "0", so "1.0" equals "1". Parts of 1 to 18 digits
		// always fit a long and compare as numbers: "1.10" against "1.9" compares 10 with 9 and
		// returns a positive result. Any other part is compared with String.compareTo.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
	
	/**
	 * First tries the system package installer by explicit class name, then a plain ACTION_VIEW
	 * for the APK MIME type. Both use startActivityForResult through an Activity cast, so a
	 * non-Activity context throws, and the last fallback is startActivity, which
	 * FLAG_ACTIVITY_NEW_TASK allows from such a context.
	 */
	public static void installApk(Context context, String apkUrl) {
        /**
         * 打开apk应用程序，调起安装界面
         */
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(apkUrl));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        Intent packageIntent = new Intent();
        packageIntent.setClassName("com.android.packageinstaller",
        		"com.android.packageinstaller.PackageInstallerActivity");
        packageIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        
        try {
		    ((Activity) context).startActivityForResult(packageIntent, 100);
        } catch (Exception e1) {
        	try {
        		((Activity) context).startActivityForResult(intent, 100);
        	} catch (Exception e2) {
        		context.startActivity(intent);
        	}
        }
    }
	
	private boolean downloading = false;
	/**
	 * 下载更新包
	 */
	public void downloadUpdate(UpdateInfo info) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloading = true;
				Log.i(TAG, "run: " + wallpaperDir);
				// Any earlier APK at this path is deleted, and downloadFile writes to a "_tmp"
				// sibling and renames it here only on success.
				String apkPath = wallpaperDir + ".apk";
			    File apkfile = new File(apkPath);
			    apkfile.getParentFile().mkdirs();
	            if (apkfile.exists() == true) {
	            	apkfile.delete();
	            }
			    
			    downloadFile(info.getUrl(), apkPath, true, true);
			    downloading = false;
			}
		}).start();
	}
	
	public void notifyProgress(int percent, String apkPath) {
    	Message msg = new Message();
        // A value below 100 becomes a progress update; 100 or more means the download is done and
        // carries the APK path used for installation.
        if (percent < 100) {
        	msg.arg1 = percent;
        	msg.what = MSG_PROGRESS;
        } else {
        	msg.what = MSG_DOWNLOAD_DONE;
        	msg.obj = apkPath;
        }
        handler.sendMessage(msg);
	}
	
	private  void notifyError(String location) {
		Message msg = new Message();
        msg.what = MSG_DOWNLOAD_FAILED;
        msg.obj = location;
        handler.sendMessage(msg);
	}
	
	/**
	 * The method is synchronized on the service, so concurrent calls download one at a time. The
	 * body goes to location plus "_tmp" and is renamed to location only after the byte count
	 * checks out, so a partial file never sits at the final path.
	 */
	public synchronized boolean downloadFile(String url, String location, boolean notify, boolean foreground) {
		InputStream is = null;
		FileOutputStream fos = null;
	    try {
	    	/* Open a connection to that URL. */
	    	String tmpLocation = location + "_tmp";
	    	File tmpFile = new File(tmpLocation);
	    	HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
	    	conn.setConnectTimeout(TIMEOUT);
	        conn.setReadTimeout(TIMEOUT);
	    	// The length is -1 when the server sends none; then no progress is reported and any
	    	// size is accepted.
	    	long len = conn.getContentLength();
	    	
	    	if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
		    	is = conn.getInputStream();
		    	tmpFile.getParentFile().mkdirs();
		    	
		    	fos = new FileOutputStream(tmpFile);
		    	byte[] buffer = new byte[10*1024];
		    	
		    	int total = 0;
		    	int length = -1;
		    	long lastTime = 0;
		    	
		    	while ((length = is.read(buffer)) != -1) {
		    		fos.write(buffer, 0, length);
		    		
		    		total += length;
		    		long currTime = System.currentTimeMillis();
		    		if (notify && foreground) {
			    		// Progress is sent at most once every 200 ms; 51,200 of 102,400 bytes
			    		// gives 50.
			    		if (currTime - 200 > lastTime && len > 0)
			    		{
			    			notifyProgress((int)((float) total / len * 100), "");
			    			lastTime = currTime;
			    		}
		    		}
		    	}
		    	
		    	if (fos != null) {
			    	fos.close();
			    	fos = null;
		    	}
		    	if (is != null) {
		    		is.close();
		    		is = null;
		    	}
		    	
		    	File apkfile = new File(tmpLocation);
		    	// When the length does not match, the temp file is deleted and a failure is
		    	// reported only if notify and foreground are both set; otherwise the partial temp
		    	// file stays.
		    	if (len < 0 || apkfile.length() == len) {
		    		boolean success = apkfile.renameTo(new File(location));
		    		if (notify && foreground) {
		    			notifyProgress(100, location);
		    		}
					return success;
		    	} else {
		    		if (notify && foreground) {
		    			File file = new File(tmpLocation);
			            if (file.exists() == true) {
			            	file.delete();
			            }
			    		notifyError(url);
		    		}
		    		return false;
		    	}
	    	} else {
	    		return false;
	    	}
		} catch (FileNotFoundException e) {
		   // system exit silently
	      if (forceUpdate) {
	        android.os.Process.killProcess(android.os.Process.myPid());
	      }
	    } catch (Exception e) {
	    	e.printStackTrace();
			notifyError(url);
	    }
	    
	    return false;
	}
	
	private static final int MSG_PROGRESS = 0x111;
    private static final int MSG_DOWNLOAD_DONE = 0x112;
    private static final int MSG_DOWNLOAD_FAILED = 0x113;
    private static final int MSG_NEWEST_VERSION = 0x114;
    
    /**
     * Created on the main thread with the no-argument constructor, so it is bound to the main
     * looper and its cases can show toasts and touch notifications.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_DONE: {
                String apkPath = (String) msg.obj;
                // Broadcasts 100 so listeners can close their progress display, posts the result
                // notification, then opens the installer only if the path is non-empty and the
                // file exists.
                Intent intent = new Intent("com.pridelin.wallpaper.download.progress");
				intent.putExtra("progress", 100);
				UpdateService.this.sendBroadcast(intent, "com.pridelin.wallpaper.permission.UPDATE");
                
                // 通知栏显示结果
                UpdateUtils.showResultNotification(context, 
                		0, apkPath);
                
                if (!TextUtils.isEmpty(apkPath)
                		&& new File(apkPath).exists()) {
                	UpdateService.installApk(context, apkPath);
                }
				break;
			}
			case MSG_PROGRESS: {
				int percent = msg.arg1;
				// The notification builder is made on the first progress message and reused for
				// every later update.
				if (notificationBuilder == null) {
					notificationBuilder = UpdateUtils.createDownloadNotification(context);
				}
				Intent intent = new Intent("com.pridelin.wallpaper.download.progress");
				intent.putExtra("progress", percent);
				UpdateService.this.sendBroadcast(intent, "com.pridelin.wallpaper.permission.UPDATE");
				
				UpdateUtils.updateProgressNotification(context, notificationBuilder, percent);
				break;
			}
			case MSG_DOWNLOAD_FAILED: {
				String location = (String) msg.obj;
				// 通知栏显示结果
				UpdateUtils.showResultNotification(context, 
				    	-1, location);
				
				break;
			}
			case MSG_NEWEST_VERSION:
				Toast.makeText(context, R.string.newest_version, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
        }
    };
	
 // 后台任务
	public class CheckVersionTask extends AsyncTask<Void, Void, Void> {

		/**
		 * With shouldCheck false the task finishes without checking; checkType is passed to
		 * checkVersion as its type.
		 */
		public boolean shouldCheck = true;
		public int checkType = 0;
		
		public CheckVersionTask(boolean shouldCheck, int checkType) {
			super();
			this.shouldCheck = shouldCheck;
			this.checkType = checkType;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return check(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			postResult(result);
		}
		
		/**
		 * 后台线程操作
		 */
		protected Void check(Void... params) {
			if (shouldCheck) {
				checkVersion(checkType);
			}
			return null;
		}
		
		/**
		 * 发送后台线程执行结果
		 */
		protected void postResult(Void aResult) {
			// Only the base onPostExecute runs, because results reach the app through
			// checkVersion's broadcasts.
			super.onPostExecute(aResult);
		}

	}

}
