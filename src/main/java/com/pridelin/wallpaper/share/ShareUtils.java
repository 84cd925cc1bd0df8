/*
 * Sends a local image file with a subject and text to the system share chooser, WeChat chat or
 * Moments, QQ Zone or Weibo. showShareDialog packs the file path, subject and text into a Bundle
 * under the EXTRA_ keys, and ShareDialogFragment reads them back before calling the matching
 * method here. The WeChat and Weibo paths decode the file into a bitmap and shrink it before
 * sending; they report an undecodable file, and WeChat also a missing one, with a toast instead of
 * sending. The QQ Zone call runs on a worker thread and reports back through ShareToaster.
 */
package com.pridelin.wallpaper.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 分享图片到各第三方。
 */
public class ShareUtils {
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Thumbnail height in pixels for WeChat; shareImageToWeChat uses it for the width too, scaled
	 * down for portrait images.
	 */
	private static final int THUMB_SIZE = 150;
	public static final String SHEN_APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String EXTRA_SUBJECT = "extra_subject";
	public static final String EXTRA_TEXT = "extra_text";
	/**
	 * These three keys tie showShareDialog's Bundle to the fields ShareDialogFragment reads, so
	 * the names must stay in step.
	 */
	public static final String EXTRA_DATA_PATH = "data_path";

	public static void shareImageFile(Activity activity, File imgFile,
			String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lists apps that accept image/jpeg; this type is set for every file passed
		// in.
		intent.setType("image/jpeg");
		try {
			// If no app can take the intent, a short toast is shown instead of the chooser.
			activity.startActivity(Intent.createChooser(intent,
					activity.getTitle()));
		} catch (ActivityNotFoundException noapp) {
			// Just give up politely.
			Toast.makeText(activity, R.string.no_way_to_share,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示分享Dialog
	 */
	public static DialogFragment showShareDialog(Activity activity,
			FragmentManager mgr,File file,String subject,String shareText) {
		Bundle bundle=new Bundle();
		// Only the absolute path is stored, so the dialog rebuilds a File from it for each share.
		bundle.putString(EXTRA_DATA_PATH, file.getAbsolutePath());
		bundle.putString(EXTRA_SUBJECT, subject);
		bundle.putString(EXTRA_TEXT, shareText);
		ShareDialogFragment dialogFragment=new ShareDialogFragment();
		dialogFragment.setArguments(bundle);
		// Shown under the tag "dialog_share"; the fragment is returned so the caller can keep or
		// dismiss it.
		dialogFragment.show(mgr, "dialog_share");
		return dialogFragment;
	
	}

	/**
	 * 分享图片到微信
	 * 
	 * @param wxAPI
	 * @param context
	 * @param file
	 * @param title 标题
	 * @param description 描述
	 * @param friend
	 *            是否是朋友圈
	 */
	public static void shareImageToWeChat(IWXAPI wxAPI, Context context,
			File file, String title, String description, boolean friend) {

		// A missing file stops the share early with a long toast that includes the path, before
		// anything is decoded or sent.
		if (!file.exists()) {
			Toast.makeText(
					context,
					context.getResources().getString(R.string.file_no_exists)
							+ " path = " + file.getAbsolutePath(),
					Toast.LENGTH_LONG).show();
			return;
		}

		WXImageObject imgObj = new WXImageObject();
		// The full image travels by path, while a small thumbnail is attached as bytes further
		// down.
		imgObj.setImagePath(file.getAbsolutePath());

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.title = title;
		msg.description = description;

		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		// If the file cannot be decoded, a toast is shown and nothing is sent.
		if (bmp == null) {
			Toast.makeText(context, R.string.share_faile, Toast.LENGTH_SHORT).show();
			return;
		}
		Bitmap thumbBmp;
		// Landscape or square images become a fixed 150x150 thumbnail. Portrait ones keep their
		// aspect ratio at height 150; for example 1080x1920 gives a scale of 0.5625 and a width of
		// (int) 84.375 = 84, so the thumbnail is 84x150.
		if (bmp.getWidth() >= bmp.getHeight()) {
			thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
					THUMB_SIZE, true);
		} else {
			float scale = (float) bmp.getWidth() / bmp.getHeight();
			thumbBmp = Bitmap.createScaledBitmap(bmp,
					(int) (THUMB_SIZE * scale), THUMB_SIZE, true);
		}
		// The full-size decode is no longer needed once the thumbnail has been made.
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransactionId("img");
		req.message = msg;
		// friend true selects the Moments timeline; false sends to a chat session.
		req.scene = friend ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		wxAPI.sendReq(req);

	}

	/**
	 * 分享到腾讯QQ空间
	 * 
	 * @param context
	 * @param file
	 * @param title
	 * @param text
	 * @param url
	 */

	public static void shareToQzone(final Context context, File[] file,
			String title, String text, String url) {
		final String tencentId = QQ_APP_ID;
		final Bundle params = new Bundle();
		com.tencent.connect.b.b.a(tencentId, context);
		final Tencent tencent = Tencent.createInstance(tencentId, context);

		// When no Tencent instance comes back, a toast reports it and nothing is shared. context
		// is cast to Activity here and in the callbacks, so callers must pass an Activity.
		if (tencent == null) {
			
			ShareToaster.showToastOnUiThread((Activity) context, "tencent is null");
			return;
		}
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", text);
		params.putString("targetUrl", url);
		ArrayList<String> imageUrls = new ArrayList<String>();
		params.putInt("cflag", 1);
		// Each file adds its absolute local path to the imageUrl list.
		for (int i = 0; i < file.length; i++) {
			imageUrls.add(file[i].getAbsolutePath());
		}
		params.putStringArrayList("imageUrl", imageUrls);
		
		// The share call runs on a new thread, and its callbacks go through ShareToaster so the
		// toasts reach the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				tencent.shareToQzone((Activity) context, params,
						new IUiListener() {

							

							@Override
							public void onComplete(Object response) {
						
								ShareToaster.showToastOnUiThread((Activity) context, context.getResources().getString(R.string.share_qzone_success));

							}

							@Override
							public void onError(UiError e) {
								
								ShareToaster.showToastOnUiThread((Activity) context, context.getResources().getString(R.string.share_qzone_error));

							}

							// Cancelling shows no message.
							@Override
							public void onCancel() {
							}
						});
			}

		}).start();

	}

	/**
	 * 分享到新浪微博
	 * 
	 * @param activity
	 * @param weiboAPI
	 * @param file
	 * @param title
	 * @param desc
	 */
	public static void shareToWeibo(Activity activity, IWeiboShareAPI weiboAPI,
			File file, String title, String desc) {
		String localImagePath = file.getAbsolutePath();
		// A client that supports the API at level 10351 or higher gets a multi-message with text
		// and image together. Older clients that still support the API get a single message. A
		// client without API support only gets a toast.
		if (weiboAPI.isWeiboAppSupportAPI()) {
			if (weiboAPI.getWeiboAppSupportAPI() >= 10351) {
				sendWeiboMultiMessage(activity, weiboAPI, desc, localImagePath);
			} else {
				sendWeiboMessage(activity, weiboAPI, desc,
						localImagePath);
			}
		} else {

			Toast.makeText(activity,
					R.string.weibosdk_demo_not_support_api_hint,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。 当微博客户端支持的 API 版本 >= 10351 时使用，
	 * 可以同时分享文本和图片。
	 * 
	 */
	private static void sendWeiboMultiMessage(Activity context,
			IWeiboShareAPI weiboAPI, String textContent,
			final String localImagePath) {

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		// Null text or a null path leaves that part out of the message.
		if (textContent != null) {
			// 2. 初始化微博的文本消息
			TextObject textObject = new TextObject();
			textObject.text = textContent;
			weiboMessage.textObject = textObject;

		}
		if (localImagePath != null) {
			// 3. 初始化微博的图片消息
			ImageObject imageObject = new ImageObject();
			Bitmap bitmap = BitmapFactory.decodeFile(localImagePath);
			if (bitmap == null) {
				Toast.makeText(context, R.string.share_faile, Toast.LENGTH_SHORT).show();
				return;
			}
			float bitmapWidth = bitmap.getWidth();
			float bitmapHeight = bitmap.getHeight();
			// Landscape images are scaled to a fixed 480x384, so 1920x1080 becomes 480x384.
			// Portrait or square images are sent at their decoded size.
			if (bitmapWidth > bitmapHeight) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 480, 384, true);
				bitmap.recycle();
				imageObject.setImageObject(scaledBitmap);
			} else {
				imageObject.setImageObject(bitmap);
			}

			weiboMessage.imageObject = imageObject;
		}

		// 4. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用时间戳标识本次请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		weiboAPI.sendRequest(context, request);

	}

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。
	 * 
	 * 当微博客户端支持的 API 版本 < 10351 时使用，只发送单条消息。
	 * @see #sendWeiboMultiMessage
	 */
	private static void sendWeiboMessage(Activity context,
			IWeiboShareAPI weiboAPI, String textContent,
			final String localImagePath) {
		// 1. 初始化微博的分享消息
		WeiboMessage weiboMessage = new WeiboMessage();
		if (textContent != null) {
			// 2. 初始化微博的文本消息
			TextObject textObject = new TextObject();
			textObject.text = textContent;
			weiboMessage.mediaObject = textObject;
		}

		if (localImagePath != null) {
			// 3. 初始化微博的图片消息
			ImageObject imageObject = new ImageObject();
			Bitmap bitmap = BitmapFactory.decodeFile(localImagePath);
			if (bitmap == null) {
				Toast.makeText(context, R.string.share_faile, Toast.LENGTH_SHORT).show();
				return;
			}
			float bitmapWidth = bitmap.getWidth();
			float bitmapHeight = bitmap.getHeight();
			if (bitmapWidth > bitmapHeight) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 480, 384, true);
				bitmap.recycle();
				imageObject.setImageObject(scaledBitmap);
			} else {
				imageObject.setImageObject(bitmap);
			}

			// When both text and a path are given, the image overwrites the text here, so the
			// single message carries only the image.
			weiboMessage.mediaObject = imageObject;
		}
		// 4. 初始化从第三方到微博的消息请求
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		// 用时间戳标识本次请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;

		weiboAPI.sendRequest(context, request);
	}

	/**
	 * Returns the type followed by the current time in milliseconds, or only the milliseconds when
	 * type is null; for "img" the result is "img" plus that number.
	 */
	private static String buildTransactionId(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
