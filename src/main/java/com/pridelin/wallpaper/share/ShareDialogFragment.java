/*
 * Shows a dialog of five share targets for one image file and hands the chosen target off to
 * ShareUtils. onCreate creates and registers the WeChat API once. onCreateView builds the rows and
 * copies the file path, subject and text out of the arguments that ShareUtils.showShareDialog
 * stores. A single click listener then dispatches on the tapped view's id, and every tap, whether
 * it shares or only shows a toast, ends by dismissing the dialog.
 */
package com.pridelin.wallpaper.share;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.pridelin.wtwallpaper.R;

import java.io.File;

public class ShareDialogFragment extends DialogFragment {
	IWXAPI wxApi;
	IWeiboShareAPI weiboApi;
	String filePath;
	String subject;
	String shareText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once here rather than per click, so the WeChat and Moments rows share one
		// registered instance.
		wxApi = WXAPIFactory.createWXAPI(getActivity(), ShareUtils.WECHAT_APP_ID);
		wxApi.registerApp(ShareUtils.WECHAT_APP_ID);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialogPadding);
		// Tapping outside the dialog or pressing back closes it without sharing anything.
		setCancelable(true);
		return dialog;
	}

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_share_list, null);
		View wechatShare = view.findViewById(R.id.share_tool_1);// 微信
		View momentsShare = view.findViewById(R.id.share_tool_2);// 朋友圈
		View qzoneShare = view.findViewById(R.id.share_tool_3);// qq空间
		// The "other" row only gets a label below; its icon stays as the layout defines it.
		View otherShare = view.findViewById(R.id.share_tool_4);// 其他
		View weiboShare = view.findViewById(R.id.share_tool_5);// 微博

		((ImageView) wechatShare.findViewById(R.id.share_tool_icon_1))
				.setImageResource(R.drawable.ic_weixin_share);
		((ImageView) momentsShare.findViewById(R.id.share_tool_icon_2))
				.setImageResource(R.drawable.ic_pyq_share);
		((ImageView) qzoneShare.findViewById(R.id.share_tool_icon_3))
				.setImageResource(R.drawable.ic_qqkj_share);
		((ImageView) weiboShare.findViewById(R.id.share_tool_icon_5))
				.setImageResource(R.drawable.ic_sina_share);
		
		((TextView) wechatShare.findViewById(R.id.share_tool_text_1))
				.setText(R.string.share_wechat);
		((TextView) momentsShare.findViewById(R.id.share_tool_text_2))
				.setText(R.string.share_pyq);
		((TextView) qzoneShare.findViewById(R.id.share_tool_text_3))
				.setText(R.string.share_qqkj);
		((TextView) otherShare.findViewById(R.id.share_tool_text_4))
				.setText(R.string.share_other);
		((TextView) weiboShare.findViewById(R.id.share_tool_text_5))
		.setText(R.string.share_sina);

		wechatShare.setOnClickListener(clickListener);
		momentsShare.setOnClickListener(clickListener);
		qzoneShare.setOnClickListener(clickListener);
		otherShare.setOnClickListener(clickListener);
		weiboShare.setOnClickListener(clickListener);
		// Without arguments these fields stay null, and the click handlers use whatever the fields
		// hold.
		Bundle args=getArguments();
		if(args!=null){
			filePath=args.getString(ShareUtils.EXTRA_DATA_PATH);
			subject=args.getString(ShareUtils.EXTRA_SUBJECT);
			shareText=args.getString(ShareUtils.EXTRA_TEXT);
		}
		return view;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_tool_1:
				// Both checks must pass, the app installed and its API supported; otherwise only a
				// toast is shown and nothing is sent.
				if(wxApi.isWXAppInstalled()&&wxApi.isWXAppSupportAPI()){
					ShareUtils.shareImageToWeChat(wxApi,getActivity(), new File(filePath), subject, shareText, false);
				}else{
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.wx_app_uninstalled), Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.share_tool_2:
				if(wxApi.isWXAppInstalled()&&wxApi.isWXAppSupportAPI()){
					// Same path as the WeChat row but with friend set to true, which targets the
					// Moments timeline instead of a chat.
					ShareUtils.shareImageToWeChat(wxApi,getActivity(), new File(filePath), subject, shareText, true);
				}else{
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.wx_app_uninstalled), Toast.LENGTH_SHORT).show();
				}
				
				
				break;
			case R.id.share_tool_3:
				ShareUtils.shareToQzone(getActivity(), new File[] { new File(filePath) }, subject, shareText.replace("\"", " "), shareText.indexOf("http://") < 0 ? null : shareText.substring(shareText.indexOf("http://")));
			
				break;
			case R.id.share_tool_4:
				// Falls back to the system chooser through an ACTION_SEND intent.
				ShareUtils.shareImageFile(getActivity(), new File(filePath), subject, shareText);
				
				break;
			case R.id.share_tool_5:
				// Unlike WeChat, the Weibo API is created and registered again on every tap of
				// this row.
				weiboApi=WeiboShareSDK.createWeiboAPI(getActivity(), ShareUtils.SHEN_APP_KEY);
				weiboApi.registerApp();
				ShareUtils.shareToWeibo(getActivity(), weiboApi ,new File(filePath), subject, shareText);;
				break;
			}

			dismiss();
		}
	};
}
