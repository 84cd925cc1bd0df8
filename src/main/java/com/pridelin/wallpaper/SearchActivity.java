/*
 * Runs a keyword search for wallpapers: a grid of downloaded keyword labels, a text box, and an
 * embedded thumbnail activity shown inside the container layout. onCreate loads the keyword list
 * through ContentLoader, and resultHandler receives both that load's result and each search
 * result. Typing, tapping a label or toggling the screen type builds a query URL from the shared
 * keyword and screenType fields and calls downloadTopics. A handler message with a positive code
 * then opens the thumbnail activity for that keyword. Back returns from results to the label grid
 * before leaving.
 */
package com.pridelin.wallpaper;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.umeng.analytics.MobclickAgent;
import com.pridelin.wallpaper.util.ContentLoader;
import com.pridelin.wallpaper.util.Logger;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wtwallpaper.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends ActivityGroup so the thumbnail activity can be started through getLocalActivityManager
 * and its window placed inside this layout.
 */
public class SearchActivity extends ActivityGroup implements OnClickListener{
	private LinearLayout container;
	private EditText searchInput;
	private ImageButton clearButton, goButton, screenTypeButton;
	private ProgressBar progressBar;
	private TextView searchInfoView;
	private Context context;
	/**
	 * Either 1 or 2. It is read from the screen_type extra (1 if absent) and flipped by the
	 * screen-type button. It picks the width sent in the query and which last-keyword field
	 * openWallpaperThumbs checks.
	 */
	private int screenType;
	private LinearLayout labelsLayout, bottomBar;
	/**
	 * Filled by ContentLoader.downloadWords. showLabels reads each entry's "word" and "color"
	 * keys, and the color value must parse as an integer.
	 */
	private ArrayList<HashMap<String, String>> wordList = new ArrayList<HashMap<String,String>>();
	/**
	 * Handed to every downloadTopics call; this class never reads it.
	 */
	private HashMap<Integer, WallpaperItem> resultCache = new HashMap<Integer, WallpaperItem>();
	private int selectedLabel = -1;
	/**
	 * Trimmed text of the last search started. It stays empty until then, which is how the
	 * screen-type toggle knows whether to re-run a search.
	 */
	private String keyword="";
	/**
	 * 1-based page of labels currently shown. It is 0 before the first showLabels call, which
	 * moves it to page 1.
	 */
	private int pageIndex;
	/**
	 * Keyword last opened for each screen type, so openWallpaperThumbs can reuse the embedded
	 * activity when the same keyword is shown again.
	 */
	private String lastKeywordScreen1="";
	private String lastKeywordScreen2="";

	/**
	 * Code -2 wires the refresh control and shows the first label page. Any other code hides the
	 * progress bar, and a code other than -1 or 0 is stored in selectedLabel and opens the
	 * results.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			if(msg.what == -2){
				// The refresh control calls showLabels again, which advances to the next page of
				// labels.
				labelsLayout.findViewById(R.id.refresh).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showLabels();
					}
				});
				showLabels();
				return;
			}
			progressBar.setVisibility(View.GONE);
			searchInfoView.setVisibility(View.VISIBLE);
			if(msg.what != -1){
				if(msg.what != 0){
					selectedLabel = msg.what;
					openWallpaperThumbs();
				}

			}
		}
	};

	/**
	 * Swaps the results area for the label grid and fills the grid with the next page of wordList.
	 * Each child of label_contents is a row LinearLayout of TextViews, and the first row's child
	 * count is used as the column count for every row.
	 */
	private void showLabels() {
		container.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		labelsLayout.setVisibility(View.VISIBLE);
		LinearLayout labelContents = (LinearLayout) labelsLayout.findViewById(R.id.label_contents);
		int rowCount = labelContents.getChildCount();
		int columnCount = ((LinearLayout)labelContents.getChildAt(0)).getChildCount();
		// Example: 3 rows of 4 (12 slots) and 20 words give (19 / 12) + 1 = 2 pages, so repeated
		// calls show page 1, 2, 1, 2. With no words max is 1 and every label is hidden.
		int max = (wordList.size()-1) / (rowCount * columnCount) + 1;
		pageIndex = ((pageIndex + 1) % max);
		if(pageIndex == 0){
			pageIndex= max;
		}
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j ++) {
				// Position in wordList. For example, with 4 columns and 12 slots, page 2, row 1,
				// column 3 reads entry 12 + 4 + 3 = 19.
				int index = (pageIndex-1)*(rowCount * columnCount)+i*columnCount+j;
				TextView label = ((TextView) ((LinearLayout) labelContents.getChildAt(i)).getChildAt(j));
				if (index < wordList.size()) {
					label.setVisibility(View.VISIBLE);
					HashMap<String, String> word = wordList.get(index);
					String key = word.get("word");
					Logger.debug("fuck", index +"  "+key);
					label.setText(key);
					// Shorter words get larger text: 1 or 2 characters use 18sp, 3 characters use
					// 14sp, and 4 or more use 12sp.
					if(key.length() <= 2){
						label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
					}else if(key.length() == 3){
						label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					}else if(key.length() > 3){
						label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
					}
					// Color codes 1 to 5 each pick a fixed text color; any other code leaves the
					// label's current color.
					switch (Integer.valueOf(word.get("color"))) {
					case 1:
						label.setTextColor(Color.parseColor("#466093"));
						break;
					case 2:
						label.setTextColor(Color.parseColor("#793a80"));
						break;
					case 3:
						label.setTextColor(Color.parseColor("#78831b"));
						break;
					case 4:
						label.setTextColor(Color.parseColor("#7c3030"));
						break;
					case 5:
						label.setTextColor(Color.parseColor("#f3f3f3"));
						break;
					default:
						break;
					}
					// The tag carries the word to onClick, which searches for it.
					label.setTag(key);
					label.setOnClickListener(SearchActivity.this);
				}else{
					// INVISIBLE rather than GONE keeps the empty slots' space, so the grid keeps
					// its shape.
					label.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		context = this;
		
		findViews();
		
		// Must follow findViews, because the handler that receives the words uses labelsLayout and
		// the progress views.
		loadKeywords();
		
		setupListeners();
		
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	private void findViews() {
		container = (LinearLayout) findViewById(R.id.linearLayout_container);
		searchInput = (EditText) findViewById(R.id.editText_input);
		clearButton = (ImageButton) findViewById(R.id.imageButton_clear);
		goButton = (ImageButton) findViewById(R.id.imageButton_go);
		screenTypeButton = (ImageButton) findViewById(R.id.imageButton_screen_type);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		searchInfoView = (TextView) findViewById(R.id.textView_search_info);
		labelsLayout = (LinearLayout) findViewById(R.id.labels);
		bottomBar = (LinearLayout) findViewById(R.id.linearLayout_bottom_bar);
	}

	private void loadKeywords() {
		screenType = getIntent().getIntExtra("screen_type", 1);
		updateScreenTypeState();
		ContentLoader.downloadWords("http://setup.host.example/app_wallpaper/keyword.xml",
				wordList, resultHandler);
	}
	
	private void setupListeners() {
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is visible only while the box holds text.
				if(s.length() > 0){
					clearButton.setVisibility(View.VISIBLE);
				}else{
					clearButton.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Logger.debug("fuck", "abc "+actionId);
				boolean consumed;
				// IME_NULL covers the hardware Enter key and IME_ACTION_SEARCH the keyboard's
				// search key. Both consume the event; the Enter key searches on its key down only.
				if((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)){
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						search();
					consumed = true;
				}else {
					consumed = false;
				}
				return consumed;
			}
		});
		
		clearButton.setOnClickListener(this);
		goButton.setOnClickListener(this);
		screenTypeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A label carries its word as its tag. Tapping one fills the box, moves the cursor to the
		// end and starts a search for that word. The id switch below still runs afterwards.
		if(v.getTag()!= null){
			String word = v.getTag().toString();
			searchInput.setText(word);
			searchInput.setSelection(word.length());
			container.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			labelsLayout.setVisibility(View.GONE);
			container.removeAllViews();
			progressBar.setVisibility(View.VISIBLE);
			searchInfoView.setVisibility(View.VISIBLE);
			keyword = searchInput.getText().toString().trim();
			ContentLoader.downloadTopics(buildSearchUrl(), resultCache, resultHandler);
		}
		switch (v.getId()) {
		case R.id.imageButton_screen_type:
			// Toggles between 1 and 2, then repeats the current search, if there is one, so the
			// width in the query matches the new type.
			if(screenType == 1){
				screenType = 2;
			}else {
				screenType = 1;
			}
			updateScreenTypeState();
			if(!keyword.equals("")){
				container.removeAllViews();
				progressBar.setVisibility(View.VISIBLE);
				searchInfoView.setVisibility(View.VISIBLE);
				ContentLoader.downloadTopics(buildSearchUrl(), resultCache, resultHandler);
			}
			break;
		case R.id.imageButton_clear:
			searchInput.setText("");
			break;
		case R.id.imageButton_go:
			search();
			break;

		default:
			break;
		}
	}

	private void search() {
		// Blank or whitespace-only input does nothing.
		if (!searchInput.getText().toString().trim().equals("")) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before results load.
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			container.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			labelsLayout.setVisibility(View.GONE);
			container.removeAllViews();
			progressBar.setVisibility(View.VISIBLE);
			searchInfoView.setVisibility(View.VISIBLE);
			keyword = searchInput.getText().toString().trim();
			ContentLoader.downloadTopics(buildSearchUrl(), resultCache, resultHandler);
		}
	}

	private String buildSearchUrl() {
		int width = WallpaperConfig.getScreenWidth(context);
		int height = WallpaperConfig.getScreenHeight(context);
		String url = "";
		if(screenType == 1){
			// Type 1 asks for twice the screen width. A 720 by 1280 screen sends
			// width=1440&height=1280, while type 2 sends width=720. The query always asks for page
			// 1 with fixed sort and style values.
			url = "http://json.host.example/android.asp"+"?width="+(width*2)+"&height="+height;
		}else {
			url = "http://json.host.example/android.asp"+"?width="+(width*1)+"&height="+height;
		}
		// URLEncoder.encode without a charset argument uses the platform default encoding.
		url += "&keyword="+URLEncoder.encode(keyword);
		url += "&sort=0";
		url += "&style=1";
		url += "&page="+1;
		Logger.debug("fuck", url);
		return url;
	}
	
	private void updateScreenTypeState() {
	}

	/**
	 * Embeds WallpaperThumbActivity in container. The id, made of the class name plus the screen
	 * type, keeps one embedded activity per screen type in the LocalActivityManager.
	 */
	private void openWallpaperThumbs() {
		boolean reOpen=true;
		Intent intent = new Intent(context, WallpaperThumbActivity.class);
		intent.putExtra("screen_type", screenType);
		intent.putExtra("from", "search");
		intent.putExtra("word", URLEncoder.encode(keyword));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		container.removeAllViews();
		String id = intent.getComponent().getClassName() + screenType;
		if(screenType == 1){
			if(keyword.equals(lastKeywordScreen1)){
				reOpen = false;
			}
			lastKeywordScreen1 = keyword;
		}else{
			if(keyword.equals(lastKeywordScreen2)){
				reOpen = false;
			}
			lastKeywordScreen2 = keyword;
		}
		// A new keyword for this screen type sets CLEAR_TOP, so the embedded activity is destroyed
		// and recreated with the new word. The same keyword reuses the running one.
		if(reOpen){
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		Window wallpaperThumbWindow = getLocalActivityManager().startActivity(id, intent);
		// The embedded activity's decor view fills the container, which was emptied above.
		container.addView(wallpaperThumbWindow.getDecorView(), lp);
	}

	@Override
	public void onBackPressed() {
		// From results, back returns to the label grid without reloading; only from the grid does
		// it leave the activity.
		if(labelsLayout.getVisibility() == View.VISIBLE){
			super.onBackPressed();
		}else{
			container.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			labelsLayout.setVisibility(View.VISIBLE);
		}
	}
	
}
