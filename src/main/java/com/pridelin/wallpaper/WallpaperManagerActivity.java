/*
 * Shows the wallpapers kept in one of two storage directories as a thumbnail grid, and lets the
 * user import, delete and share them. The directory is chosen by screenType: 1 holds rolling
 * (double-width) wallpapers and 2 holds single-screen ones. loadImages fills `items` from a
 * MediaStore query; the adapter reads those maps and caches decoded thumbnails in thumbnailCache
 * by grid position, so every reload clears both. Importing runs camera (request 1) or gallery pick
 * (request 2), then crop (request 3) into outputUri, then a media-scan broadcast and a delayed
 * reload through handler. Select mode keeps "select" flags and selectedCount in step; delete and
 * share read them, and deletion runs on a worker thread that posts back to handler.
 */
package com.pridelin.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.pridelin.wallpaper.util.Logger;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.view.CustomDialog;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WallpaperManagerActivity extends ActionBarActivity implements View.OnClickListener,AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private Context context; 
	private ImageView backView;
	private  ImageButton addButton;
	private  ImageButton editButton;
	private  ImageButton cancelButton;
	private  RadioButton rollingRadio;
	private  RadioButton singleRadio;
	private  GridView gridView;
	private  LinearLayout bottomBar;
	private  Button deleteButton;
	private  Button shareButton;
	private  Button selectAllButton;
	private  TextView titleView;
	private  ProgressDialog progressDialog;
	private ContentResolver resolver;
	/**
	 * One map per wallpaper, built by loadImages with keys "image_id" (Long), "path", "select"
	 * (Boolean) and "name"; a map's index here is also its grid position and its cache key.
	 */
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
	private WallpaperAdapter adapter = new WallpaperAdapter();
	private BitmapFactory.Options thumbOptions;
	/**
	 * Keyed by grid position, not by image id, so a cached bitmap belongs to whatever item sat at
	 * that index; any reload of items must clear it too, or old thumbnails would show against new
	 * entries.
	 */
	private BitmapPool thumbnailCache = new BitmapPool(30);
	/**
	 * Set in initList from the screen size; getView uses them as the cell size, doubling the
	 * height for single-screen wallpapers.
	 */
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Set by cropWallpaper before the crop starts and read when request 3 returns, to tell the
	 * media scanner which file was written; it holds only the latest crop target.
	 */
	private Uri outputUri; 
	// 1: rolling (double-width) wallpapers, 2: single-screen wallpapers
	private int screenType = 1;
	/**
	 * Counts items whose "select" flag is true; the click handlers adjust it alongside the flags,
	 * and delete and share branch on it instead of recounting the list.
	 */
	private int selectedCount = 0;
	private final int modeNormal = 1;
	private final int modeSelect = 2;
	/**
	 * modeNormal opens the slide viewer on tap; modeSelect toggles selection on tap and shows the
	 * flag overlay and bottom bar.
	 */
	private int mode = modeNormal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallpaper_manager_activity);
		context = WallpaperManagerActivity.this;
		// Views must be looked up before initList sets the grid's adapter and before bindListeners
		// attaches listeners to them.
		initViews();
		initList();
		bindListeners();
	}
	
	@Override
	protected void onResume() {
	
		super.onResume();
		// Paired with onPause so the analytics library can time the visible session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
	
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	private void initViews() {
		backView = (ImageView) findViewById(R.id.imageView_back);
		addButton = (ImageButton) findViewById(R.id.imageButton_add);
		editButton = (ImageButton) findViewById(R.id.imageButton_edit);
		cancelButton = (ImageButton) findViewById(R.id.imageButton_cancel);
		rollingRadio = (RadioButton) findViewById(R.id.radioButton_rolling);
		singleRadio = (RadioButton) findViewById(R.id.radioButton_single);
		gridView = (GridView) findViewById(R.id.gridview);
		bottomBar = (LinearLayout) findViewById(R.id.linearLayout_bottom_bar);
		deleteButton = (Button) findViewById(R.id.button_delete);
		shareButton = (Button) findViewById(R.id.button_share);
		selectAllButton = (Button) findViewById(R.id.button_select_all);
		titleView = (TextView)findViewById(R.id.textView_title);
	}
	
	
	private void initList() {
		// Scales a 94x71 cell laid out for a 320x480 screen; e.g. a 720x1280 screen gives
		// 720/320*94 = 211.5, cut to 211, and 1280/480*71 = 189.33, cut to 189.
		thumbWidth = (int)(((float)WallpaperConfig.getScreenWidth(context)/320)*94);
		thumbHeight = (int)(((float)WallpaperConfig.getScreenHeight(context)/480)*71);
		// Without mounted storage the list is not queried, so items and the grid keep whatever
		// they held before.
		if(!StorageUtils.isStorageReady()){
			Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
		}else{
			// Built once and reused for every delete, hence the fixed deleting message.
			if(progressDialog == null){
				progressDialog = new ProgressDialog(context);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.deleting_wallpaper));
			}
			if(items == null){
				items = new ArrayList<HashMap<String,Object>>();
			}else{
				items.clear();
			}
			
			thumbnailCache.clear();
			resolver = getContentResolver();
			String[] media = {MediaStore.Images.ImageColumns._ID,"image_id",MediaStore.Images.ImageColumns.DATA};
			// loadImages picks its directory from screenType, so callers set screenType before
			// calling initList.
			loadImages();
			adapter = new WallpaperAdapter();
			gridView.setAdapter(adapter);
		}
	}
	
	
	private void bindListeners() {
		backView.setOnClickListener(this);
		addButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		rollingRadio.setOnClickListener(this);
		singleRadio.setOnClickListener(this);
		bottomBar.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// A tap flips one item's flag and moves the count by one in the matching direction, so the
		// count tracks the flags.
		if(mode == modeSelect){
			boolean select = (Boolean) items.get(position).get("select");
			if(select){
				selectedCount--;
			}else{
				selectedCount++;
			}
			items.get(position).put("select", !select);
			titleView.setText(getString(R.string.select_info, selectedCount));
			adapter.notifyDataSetChanged();
		}else{
			// Outside select mode, collects every display name without its extension (e.g.
			// "abc.jpg" becomes "abc") to hand to the slide viewer along with the tapped position.
			String[] names = new String[items.size()];
			int i = 0 ;
			for(HashMap<String, Object> item:items){
				String name = (String) items.get(i).get("name");
				name = name.substring(0,name.lastIndexOf("."));
				names[i] = name;
				i++;
			}
			Intent intent = new Intent(context, WallpaperSlideActivity.class);
			intent.putExtra("screen_type",screenType);
			intent.putExtra("index", position);
			intent.putExtra("from", "wallpaper_manager");
			intent.putExtra("names", names);
			// Request code 4 makes onActivityResult look for wallpapers whose files are gone once
			// the viewer returns.
			startActivityForResult(intent, 4);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Flags only the long-pressed item, dropping any earlier selection.
		int len = items.size();
		for(int i=0;i<len;i++){
			if(i == position){
				items.get(i).put("select", true);
			}else{
				items.get(i).put("select", false);
			}
		}
		// enterSelectMode resets the count to 0, so the count of 1 has to be set after it.
		enterSelectMode();
		selectedCount = 1;
		titleView.setText(getString(R.string.select_info, selectedCount));
		// Returning true consumes the long press so no item click follows it.
		return true;
	}
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		thumbnailCache.clear();
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves select mode first; only a second press in normal mode closes the screen.
		if(mode == modeSelect){
			exitSelectMode();
		}else{
			finish();
		}
	}

	private void enterSelectMode() {
		
		// Flags are not touched here; each caller sets them beforehand to match the count it then
		// shows.
		selectedCount = 0;
		titleView.setText(getString(R.string.select_info, selectedCount));
		addButton.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		bottomBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.show_zoom));
		// mode changes before the refresh so getView draws the selection overlay.
		mode = modeSelect;
		adapter.notifyDataSetChanged();
	}
	
	private void exitSelectMode(){
		titleView.setText(R.string.wallpaper_manager);
		addButton.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		bottomBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.hide_zoom));
		mode = modeNormal;
		// Clears every flag so a later select mode starts empty.
		for(HashMap<String, Object> item: items){
			item.put("select", false);
		}
		adapter.notifyDataSetChanged();
	}
	
	class WallpaperAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, matching the position-keyed thumbnail cache.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View thumbView = convertView;
			// Reuses a recycled cell when the grid offers one and inflates a new one only
			// otherwise.
			if(thumbView == null){
				thumbView = (RelativeLayout) RelativeLayout.inflate(context, R.layout.thumb_grid_item, null);
			}
			// Rolling wallpapers are twice the screen width, so their cell is wide and short;
			// single-screen ones get double the height to keep a taller shape.
			if(screenType == 1){
				thumbView.setLayoutParams(new AbsListView.LayoutParams(
						thumbWidth, 
						thumbHeight));
			}else if(screenType == 2){
				thumbView.setLayoutParams(new AbsListView.LayoutParams(
						thumbWidth, 
						thumbHeight*2));
			}
			
			Logger.debug("fuck", "width = "+thumbWidth+" height = "+thumbHeight);
			ImageView imageView = (ImageView) thumbView.findViewById(R.id.imageView_thumb);
			// Decodes only on a cache miss, then stores the result under the same position.
			Bitmap bitmap = thumbnailCache.getBitmap(position);
	        if (bitmap == null) {
				// Built lazily and shared by every decode: RGB_565 uses two bytes per pixel, and
				// inSampleSize 2 halves each side of the image.
				if(thumbOptions == null){
					thumbOptions = new BitmapFactory.Options();
					thumbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					thumbOptions.inPurgeable = true;
					thumbOptions.inInputShareable = true;
					thumbOptions.inSampleSize = 2;
				}
			
				// Asks MediaStore for the small thumbnail of the stored image id rather than
				// decoding the full file.
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, (Long) items.get(position).get("image_id"), MediaStore.Images.Thumbnails.MINI_KIND, thumbOptions);
				thumbnailCache.putBitmap(position, bitmap);
	        }
	        // FIT_XY stretches the thumbnail to fill the fixed cell size exactly.
	        imageView.setAdjustViewBounds(false);
	        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(bitmap);
			
			ImageView imageFlag = (ImageView) thumbView.findViewById(R.id.imageView_flag);
			// The flag view appears only in select mode, showing the selected background for
			// flagged items and none for others.
			if(mode == modeSelect){
				imageFlag.setVisibility(View.VISIBLE);
				if(!(Boolean) items.get(position).get("select")){
					imageFlag.setBackgroundDrawable(null);
				}else{
					imageFlag.setBackgroundResource(R.drawable.bg_pics_selected);
				}
			}else{
				imageFlag.setVisibility(View.GONE);
			}
			return thumbView;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is ignored for every request code.
		if(resultCode != RESULT_CANCELED){
			if(requestCode == 1){
				// Request 1 is the camera, which wrote to temp.jpg on external storage, so it is
				// handled whether or not data is null.
				final File file = new File(Environment.getExternalStorageDirectory()+"/temp.jpg");
				AlertDialog.Builder builders = new AlertDialog.Builder(context);
				// Choice 0 crops to a rolling wallpaper and 1 to a single-screen one; screenType
				// is switched too, so the reload after the crop lists the directory the new file
				// goes into.
				AlertDialog dialog = builders.setTitle(R.string.crop_wallpaper).setItems(R.array.crop_wallpaper_option, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							screenType = 1;
							cropWallpaper(Uri.fromFile(file), 1);
							break;
						case 1:
							screenType = 2;
							cropWallpaper(Uri.fromFile(file), 2);
							break;
						}
					}
				}).create();
				dialog.show();
			} 
			// Requests 2, 3 and 4 are handled only when a result intent came back.
			if(data != null){
				if(requestCode == 2){
					AlertDialog.Builder builders = new AlertDialog.Builder(context);
					AlertDialog dialog = builders.setTitle(R.string.crop_wallpaper).setItems(R.array.crop_wallpaper_option, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								screenType = 1;
								cropWallpaper(data.getData(), 1);
								break;
							case 1:
								screenType = 2;
								cropWallpaper(data.getData(), 2);
								break;
							}
						}
					}).create();
					dialog.show();
				}
				if(requestCode == 3){
					// The broadcast asks the media scanner to index the cropped file, and the
					// reload waits a second so the later query can find it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
					handler.sendEmptyMessageDelayed(1,1000);
				}
				if(requestCode == 4){
					// Flags each item whose file no longer exists on disk, then deleteSelected
					// removes those MediaStore rows and message 2 reloads the grid.
					int len = items.size();
					for(int i=0;i<len;i++){
						items.get(i).get("url");
						File loadedFile = new File((String)items.get(i).get("path"));
						if(!loadedFile.exists()){
							items.get(i).put("select", true);
						}
					}
					deleteSelected();
					handler.sendEmptyMessage(2);
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	public void cropWallpaper(Uri uri,int screenType){
		int wallpaperUnitWidth;
	    String dir;
		// Rolling crops are twice the screen width and go to the X2 directory; e.g. a 720x1280
		// screen asks for a 1440x1280 crop, against 720x1280 for a single-screen crop.
		if(screenType == 1){
			wallpaperUnitWidth = WallpaperConfig.getScreenWidth(context)*2;
			dir = StorageUtils.wallpaperX2Dir;
		}else{
			wallpaperUnitWidth = WallpaperConfig.getScreenWidth(context)*1;
			dir = StorageUtils.wallpaperX1Dir;
		}
		
		int wallpaperUnitHeight = WallpaperConfig.getScreenHeight(context);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", wallpaperUnitWidth*1);
		intent.putExtra("aspectY", wallpaperUnitHeight*1);
		intent.putExtra("outputX", wallpaperUnitWidth*1);
		intent.putExtra("outputY", wallpaperUnitHeight*1);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// With return-data false the crop result is written to the EXTRA_OUTPUT file rather than
		// returned as a bitmap in the intent.
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		Calendar calendar = Calendar.getInstance();
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		// Each field is padded to two digits with /10 and %10, e.g. month 3 becomes "0"+"3" =
		// "03", giving a name like yyyyMMddHHmmss that is unique only to the second.
		String month = String.valueOf((calendar.get(Calendar.MONTH)+1)/10)+String.valueOf((calendar.get(Calendar.MONTH)+1)%10);
		String day = String.valueOf((calendar.get(Calendar.DAY_OF_MONTH)/10))+String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)%10);
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)/10)+String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)%10);
		String minute = String.valueOf(calendar.get(Calendar.MINUTE)/10)+String.valueOf(calendar.get(Calendar.MINUTE)%10);
		String second = String.valueOf(calendar.get(Calendar.SECOND)/10)+String.valueOf(calendar.get(Calendar.SECOND)%10);
		final String fileName = year+month+day+hour+minute+second;
		// Kept in the field so the request 3 result can broadcast the same file to the scanner.
		outputUri = Uri.fromFile( new File(dir + File.separatorChar+ fileName +".jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 3);	
		
	}
	
	/**
	 * Created on the main thread, so its messages are handled there even when sent from the delete
	 * thread. Message 0 follows a confirmed delete, 1 follows an import and 2 follows the slide
	 * viewer; each clears the cache along with items before reloading.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				items.clear();
				thumbnailCache.clear();
				loadImages();
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(context, R.string.import_wallpaper_success, Toast.LENGTH_SHORT).show();
				items.clear();
				thumbnailCache.clear();
				loadImages();
				adapter.notifyDataSetChanged();
				break;
			case 2:
				items.clear();
				thumbnailCache.clear();
				loadImages();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_back:
			finish();
			break;
		case R.id.imageButton_edit:
			// Clears all flags first, since enterSelectMode shows a count of 0.
			int len = items.size();
			for(int i=0;i<len;i++){
				items.get(i).put("select", false);
			}
			enterSelectMode();
			break;
		case R.id.imageButton_add:
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog dialog = builder.setTitle(R.string.imoprt_wallpaper).setItems(R.array.import_wallpaper_option, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// The photo goes to temp.jpg on external storage, where the request 1
						// result reads it back.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
						startActivityForResult(intent, 1);
						break;
					case 1:
						Intent pickIntent = new Intent(Intent.ACTION_PICK);
						// Picking from the gallery returns the chosen image's URI in data for
						// request 2.
						pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						startActivityForResult(pickIntent, 2);
						break;
				
					}
				}
			}).create();
			dialog.show();
			break;
		case R.id.imageButton_cancel:
			exitSelectMode();
			break;
		case R.id.radioButton_rolling:
			// screenType must change before initList, which reloads from the matching directory;
			// select mode is left first so stale flags are dropped.
			screenType = 1;
			if(mode == modeSelect){
				exitSelectMode();
			}
			initList();
			break;
		case R.id.radioButton_single:
			screenType = 2;
			if(mode == modeSelect){
				exitSelectMode();
			}
			initList();
			break;
		case R.id.button_delete:
			if(!StorageUtils.isStorageReady()){
				Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
			}else{
				// The confirm dialog appears only when at least one wallpaper is flagged.
				if(selectedCount > 0){
					CustomDialog.Builder confirmBuilder = new CustomDialog.Builder(context);
					CustomDialog confirmDialog = confirmBuilder.setMessage(R.string.ok_to_delete).
							setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							progressDialog.show();
							// MediaStore deletes run off the UI thread; message 0 brings control
							// back to dismiss the progress dialog and reload.
							new Thread(){
								public void run() {
									deleteSelected();
									handler.sendEmptyMessage(0);
								};
							}.start();
							// The count resets right away, while the worker thread may still be
							// deleting.
							selectedCount = 0;
							titleView.setText(getString(R.string.select_info, selectedCount));
						}
					}).create();
					confirmDialog.show();
				}else{
					Toast.makeText(context, R.string.please_to_select_wallpaper, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.button_share:
			// Two or more selections are shared in one SEND_MULTIPLE intent of file URIs built
			// from the stored paths; exactly one uses SEND with the first flagged item; none shows
			// a hint.
			if(selectedCount>1){
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				for(HashMap<String, Object>item:items){
					if((Boolean) item.get("select")){
						imageUris.add(Uri.parse("file://"+(String)item.get("path")));
					}
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				// If no activity can take the share intent, a toast is shown instead.
				try {
					startActivity(Intent.createChooser(intent, getText(R.string.share_wallpaper)));
				} catch (android.content.ActivityNotFoundException e) {
					Toast.makeText(this, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
				}
			}else if(selectedCount == 1){
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
			 	intent.setType("image/*");
			 	Uri imageUri = null;
	 			for(HashMap<String, Object>item:items){
					if((Boolean) item.get("select")){
						imageUri = Uri.parse("file://"+(String)item.get("path"));
						break;
					}
				}
			 	intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			 	try {
					startActivity(Intent.createChooser(intent, getText(R.string.share_wallpaper)));
				} catch (android.content.ActivityNotFoundException e) {
					Toast.makeText(this, R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, R.string.please_to_select_wallpaper, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_select_all:
			int itemCount = items.size();
			for(int i=0;i<itemCount;i++){
				items.get(i).put("select", true);
			}
			adapter.notifyDataSetChanged();
			// Select all sets the count to the list size so it matches the flags just set.
			selectedCount = itemCount;
			titleView.setText(getString(R.string.select_info, selectedCount));
			break;
		}
	}
	
	private void deleteSelected(){
		// Removes the MediaStore row matching each flagged item's image id; items is not changed
		// here, so callers reload the list afterwards.
		for(HashMap<String, Object> item: items){
			if((Boolean)item.get("select")){
				resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + " = ?", new String[] {String.valueOf(item.get("image_id"))});
			}
		}
	}
	
	private void loadImages(){
		// Clearing here means callers that clear items before calling do no extra work.
		items.clear();
		String queryDir;
		if(screenType == 1){
			queryDir = StorageUtils.wallpaperX2Dir;
		}else{
			queryDir = StorageUtils.wallpaperX1Dir;
		}
		// MediaStore's bucket id is the hash of the lower-cased directory path
		int bucketId = queryDir.toLowerCase().hashCode();
		Logger.error("fuck", queryDir.toLowerCase()+"  hashCode = "+bucketId);
		// Lists only images in the chosen directory's bucket, newest first by DATE_ADDED.
		Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null, "bucket_id = ?", new String[]{ String.valueOf(bucketId) }, MediaStore.Images.ImageColumns.DATE_ADDED+" DESC");  
		if(cursor != null){
			if(cursor.moveToFirst()){
				int image_index = cursor.getColumnIndex(MediaStore.Images.Media._ID );
				int data_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int name_index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				do {
					// The id is read as an int and widened to long, so it is stored as a Long,
					// which getView casts it back to.
					long image_id = cursor.getInt(image_index);
					String path = cursor.getString(data_index);
					String name = cursor.getString(name_index);
					Logger.debug("hello", " image_id:" + image_id + " path:" + path+"---");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("image_id", image_id);
					map.put("path", path);
					// Every item starts unselected; selection is never carried over from a
					// previous load.
					map.put("select", false);
					map.put("name", name);
					items.add(map);
				}while (cursor.moveToNext());
			}
			// The cursor is closed whether or not it returned any rows.
			cursor.close();
		}
	}
}
