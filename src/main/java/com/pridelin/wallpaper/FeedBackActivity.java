/*
 * Collects free-text feedback and submits it off the main thread. The send item checks for a local
 * IP address and for non-empty text, hides the keyboard, then runs SubmitFeedbackTask. That task
 * shows a progress dialog first, then dismisses it and either finishes the screen or shows a
 * failure toast. Any other menu item closes the screen. A resize listener moves focus off the text
 * field when the container grows back.
 */
package com.pridelin.wallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.util.AsyncTaskUtils;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.UpdateUtils;
import com.pridelin.wallpaper.view.ProgressDialogFragment;
import com.pridelin.wallpaper.view.ResizeRelativeLayout;
import com.pridelin.wtwallpaper.R;

public class FeedBackActivity extends ActionBarActivity {

	EditText feedbackText;
	ResizeRelativeLayout suggestContainer;
	/**
	 * Set to this instance in onCreate before the menu, the task or its toasts read it.
	 */
	Activity activity;

	ProgressDialogFragment progressDialog;

	/**
	 * Labels for the resize listener: a shrinking container height counts as shownState, anything
	 * else as hiddenState.
	 */
	int hiddenState = 100;
	int shownState = 200;

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		activity.getMenuInflater().inflate(R.menu.feedback_menu, menu);
		MenuIconHelper.setMenuIcon(activity, menu.findItem(R.id.send_feedback), R.raw.ic_send_24px, 24, 24);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id)
		{
		case R.id.send_feedback:
		{
			// 设备没有网络
			if (TextUtils.isEmpty(UpdateUtils.getLocalIpAddress()))
			{
				Toast.makeText(FeedBackActivity.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				// Nothing is submitted in this case, and the method still ends with the super call
				// below.
				break;
			}
			String feedback = feedbackText.getText().toString();
			if (TextUtils.isEmpty(feedback))
			{
				Toast.makeText(FeedBackActivity.this, getString(R.string.null_content), Toast.LENGTH_SHORT).show();
			}
			else
			{
				UpdateUtils.hideKeyboard(FeedBackActivity.this, feedbackText);
				SubmitFeedbackTask submitFeedbackTask = new SubmitFeedbackTask();
				// Honeycomb and later go through AsyncTaskUtils.executeParallel, earlier releases
				// use plain execute; either way the text is the only parameter.
				if (DeviceUtil.isHoneycombOrLater())
					AsyncTaskUtils.executeParallel(submitFeedbackTask, feedback);
				else
					submitFeedbackTask.execute(feedback);
			}
			break;
		}
		default:
			// Any item other than send closes the screen.
			FeedBackActivity.this.finish();
			break;
		}

		// Reached for every item, including after a send, so the superclass always sees the
		// selection.
		return super.onOptionsItemSelected(item);
	}

	public void initViews() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		feedbackText = (EditText) findViewById(R.id.feedback_text);
		suggestContainer = (ResizeRelativeLayout) findViewById(R.id.suggest_container);
		suggestContainer.setOnResizeListener(new ResizeRelativeLayout.OnResizeListener() {

			@Override
			public void onResize(int w, int h, int oldW, int oldH) {
				int state = h < oldH ? shownState : hiddenState;
				// Skips the first layout pass, where oldH is 0. Example: 600 to 1000 gives
				// hiddenState and the container takes focus from the text field; 1000 to 600 gives
				// shownState and nothing happens.
				if (state == hiddenState && oldH != 0) {
					suggestContainer.requestFocus();
				}

			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = FeedBackActivity.this;
		setContentView(R.layout.feekback_activity);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		// Must follow setContentView, since it looks up the text field and container in this
		// layout.
		initViews();

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (DeviceUtil.isHoneycombOrLater()) {
			toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setSupportActionBar(toolbar);

		TextView titleText = (TextView) findViewById(R.id.toolbar_title);
		titleText.setText(R.string.feekback_label);
		ImageView back = (ImageView) findViewById(R.id.toolbar_back);
		MenuIconHelper.loadIcon(this, back, R.raw.ic_back_topbar_16px, 16, 16);
		// Tapping anywhere in the toolbar layout acts as the back key.
		findViewById(R.id.toolbar_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedBackActivity.this.onBackPressed();
			}
		});

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
		getSupportActionBar().setTitle("");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume puts focus back in the text field.
		feedbackText.requestFocus();
		MobclickAgent.onResume(this);
	}

	void showProgress(boolean show)
	{
		// Any dialog already showing is dismissed first, with errors ignored, so at most one
		// created here stays open; a call with false does only this step.
		if (progressDialog != null)
		{
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (!show)
			return;
		progressDialog = ProgressDialogFragment.newInstance(getString(R.string.in_submit));
		progressDialog.show(getSupportFragmentManager(), "dialog");
	}

	class SubmitFeedbackTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return submitFeedback(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSubmitResult(result);
		}

		protected Boolean submitFeedback(String... params)
		{
			// Only the first parameter is sent; the Boolean from UpdateUtils.sendFeedback becomes
			// the task result.
			return UpdateUtils.sendFeedback(activity, params[0]);
		}

		protected void onSubmitResult(Boolean success)
		{
			super.onPostExecute(success);
			// Runs on the main thread after the background call, so the dialog goes away before
			// either toast appears.
			showProgress(false);
			if (success)
			{
				Toast.makeText(activity, getString(R.string.success_sug), Toast.LENGTH_SHORT).show();
				// Only a success closes the screen; on failure the text stays for another try.
				FeedBackActivity.this.finish();
			}
			else
			{
				Toast.makeText(activity, getString(R.string.fail_netword), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

	}
}
