/*
 * Static helpers for app updates and feedback. checkUpdate and sendFeedback make blocking
 * HttpURLConnection calls with a five-second connect and read timeout, and turn every failure into
 * null or false. The download notifications share one id, so showResultNotification replaces in
 * place the progress notification that createDownloadNotification and updateProgressNotification
 * post. The time of the last update dialog is kept in private shared preferences.
 */
package com.pridelin.wallpaper.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pridelin.wallpaper.http.UpdateService;
import com.pridelin.wtwallpaper.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Update check, feedback and the notifications of the update download.
 */
public class UpdateUtils {
	private static final String PREFS_NAME = "update_utils";
	private static final String FEEDBACK_URL = "http://setup.updates.example/feedback.asp";
	private static final int TIMEOUT = 5 * 1000;
	/**
	 * Progress and result use one id, so each notify replaces the previous notification.
	 */
	private static final int NOTIFICATION_ID = 0x7f0a1;

	/**
	 * Reads the update description at url:
	 * &lt;update&gt;&lt;versionName/&gt;&lt;url/&gt;&lt;force/&gt;&lt;/update&gt;.
	 * Returns null when it cannot be fetched or parsed.
	 */
	public static UpdateInfo checkUpdate(Context context, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			// Any status other than 200 ends the check with null before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(in, null);
			UpdateInfo info = new UpdateInfo();
			int event = parser.getEventType();
			// Tags are matched by name at any depth. A repeated tag overwrites the earlier value,
			// and a missing one leaves null or false.
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("versionName".equals(tag)) {
						// nextText moves to the matching end tag, so the next() call below
						// continues after the element.
						info.setVersionName(parser.nextText().trim());
					} else if ("url".equals(tag)) {
						info.setUrl(parser.nextText().trim());
					} else if ("force".equals(tag)) {
						// parseBoolean is true only for "true" in any letter case; "1" or "yes"
						// give false.
						info.setForced(Boolean.parseBoolean(parser.nextText().trim()));
					}
				}
				event = parser.next();
			}
			in.close();
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** When the update dialog was last shown, in ms; 0 if never. */
	public static long getLastUpdateTime(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("last_update_time", 0L);
	}

	public static void setLastUpdateTime(Context context, long time) {
		// commit writes the value synchronously before returning.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong("last_update_time", time).commit();
	}

	/** The first non-loopback IPv4 address of this device, or null when there is none. */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// An IPv4 address has 4 bytes and an IPv6 address 16, so this returns the
					// first non-loopback IPv4 address in the interfaces' enumeration order.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 hide the keyboard however it was shown.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Posts the feedback text with the app version, the device model and the local address.
	 * Blocks; call it off the main thread. True when the server answers 200 with "ok".
	 */
	public static boolean sendFeedback(Context context, String text) {
		HttpURLConnection conn = null;
		try {
			String version = "";
			try {
				// If the package is not found, the version stays empty; a null versionName is also
				// sent as empty below.
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String ip = getLocalIpAddress();
			// Each value is form-encoded, so spaces become "+" and "&" becomes %26, which keeps
			// the fields apart.
			String body = "content=" + URLEncoder.encode(text, "UTF-8")
					+ "&version=" + URLEncoder.encode(version == null ? "" : version, "UTF-8")
					+ "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
					+ "&ip=" + URLEncoder.encode(ip == null ? "" : ip, "UTF-8");
			byte[] data = body.getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(FEEDBACK_URL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length counts UTF-8 bytes, not characters, and must equal what is written; the
			// body is streamed without buffering.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The whole reply is read and decoded. Surrounding whitespace is trimmed, but the
			// match is case-sensitive, so "OK" counts as a failure.
			return "ok".equals(new String(bytes.toByteArray(), "UTF-8").trim());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** A progress notification for the update download, at 0%. Not shown until updated. */
	public static NotificationCompat.Builder createDownloadNotification(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Ongoing stops the user from swiping it away, and only-alert-once keeps every progress
		// update after the first silent. The bar is determinate with a maximum of 100.
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("0%")
				.setTicker(context.getString(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setProgress(100, 0, false);
		return builder;
	}

	public static void updateProgressNotification(Context context, NotificationCompat.Builder builder, int percent) {
		// percent is shown as given on a 0..100 scale: 42 draws the bar at 42 and the text "42%".
		// Each call rebuilds and reposts the notification.
		builder.setProgress(100, percent, false).setContentText(percent + "%");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Replaces the progress notification with the result. code 0: done, s is the apk path and a
	 * tap installs it. code -1: failed, s is the apk url and a tap asks UpdateService to download
	 * it again.
	 */
	public static void showResultNotification(Context context, int code, String s) {
		PendingIntent contentIntent;
		String text;
		int icon;
		// Only code 0 means success; every other code takes the redownload branch.
		if (code == 0) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(new File(s)), "application/vnd.android.package-archive");
			// The installer is started from outside any activity, so it needs a new task.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent of each kind and
			// refreshes its data with each result.
			contentIntent = PendingIntent.getActivity(context, 0, install, PendingIntent.FLAG_UPDATE_CURRENT);
			text = "下载完成，点击安装";
			icon = android.R.drawable.stat_sys_download_done;
		} else {
			Intent redownload = new Intent("com.pridelin.wallpaper.redownload.action");
			// The action goes with an explicit UpdateService class, and the apk url travels in the
			// "_url" extra.
			redownload.setClass(context, UpdateService.class);
			redownload.putExtra("_url", s);
			contentIntent = PendingIntent.getService(context, 0, redownload, PendingIntent.FLAG_UPDATE_CURRENT);
			text = "下载失败，点击重新下载";
			icon = android.R.drawable.stat_notify_error;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Auto-cancel removes the notification when it is tapped; the shared id makes it replace
		// the progress notification.
		builder.setSmallIcon(icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
