// Stand-in for the device's media provider (android.provider.MediaStore, authority "media") and its media
// scanner, which Robolectric does not have. Only MediaStore.Images (content://media/external/images/media)
// is kept, in an in-memory SQLite table filled from the image files on disk by scans and by inserts.
package stubs.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final int IMAGES_DIR = 1;
	private static final int IMAGES_ID = 2;
	// the method name the platform's hidden MediaStore.scanFile passes to call()
	private static final String SCAN_FILE = "scan_file";

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		matcher.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES_DIR);
		matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGES_ID);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " mime_type TEXT, bucket_id INTEGER, date_added INTEGER, date_modified INTEGER,"
				+ " is_pending INTEGER DEFAULT 0)");
		return true;
	}

	/**
	 * Adds or refreshes the row of an image file, or drops the row when the file is gone, as the
	 * media scanner does. Goes through the registered provider, like the platform's MediaStore.scanFile.
	 */
	public static void scan(Context context, File file) {
		context.getContentResolver().call(IMAGES, SCAN_FILE, file.getAbsolutePath(), null);
	}

	/**
	 * Registers a receiver that scans the file named by every ACTION_MEDIA_SCANNER_SCAN_FILE broadcast
	 * (file:// data), as the device's media scanner does. Tests and the starter first install the provider with
	 * {@code org.robolectric.Robolectric.buildContentProvider(MediaStoreProvider.class).create("media")}
	 * and then call {@code MediaStoreProvider.register(app)}.
	 */
	public static void register(Context app) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scan(context, new File(intent.getData().getPath()));
			}
		}, filter, Context.RECEIVER_EXPORTED);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!SCAN_FILE.equals(method)) {
			return super.call(method, arg, extras);
		}
		File file = new File(arg);
		String mime = URLConnection.guessContentTypeFromName(file.getName());
		String[] path = { file.getAbsolutePath() };
		// like the platform's answer: the row's uri under Intent.EXTRA_STREAM (MediaStore.scanFile reads it)
		Bundle out = new Bundle();
		if (!file.isFile() || mime == null || !mime.startsWith("image/")) {
			// a file that is gone (or no image) has no row in the images table
			if (db.delete("images", "_data = ?", path) > 0) {
				changed();
			}
			return out;
		}
		ContentValues values = new ContentValues();
		values.put("_display_name", file.getName());
		values.put("mime_type", mime);
		values.put("date_modified", file.lastModified() / 1000);
		if (db.update("images", values, "_data = ?", path) == 0) {
			values.put("_data", path[0]);
			values.put("bucket_id", bucketId(file));
			values.put("date_added", System.currentTimeMillis() / 1000);
			db.insert("images", null, values);
		}
		changed();
		Cursor row = db.query("images", new String[] { "_id" }, "_data = ?", path, null, null, null);
		if (row.moveToFirst()) {
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(IMAGES, row.getLong(0)));
		}
		row.close();
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	/**
	 * Like MediaStore.Images.Media.insertImage's insert: the row gets a new file in Pictures named after
	 * _display_name (" (1)", " (2)" ... when taken), which the caller then writes through openOutputStream.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String mime = row.getAsString("mime_type");
		String ext = "image/jpeg".equals(mime) ? "jpg" : mime.substring(mime.indexOf('/') + 1);
		String name = row.getAsString("_display_name");
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, name + "." + ext);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + " (" + i + ")." + ext);
		}
		row.put("_display_name", file.getName());
		row.put("_data", file.getAbsolutePath());
		row.put("bucket_id", bucketId(file));
		if (!row.containsKey("date_added")) {
			row.put("date_added", System.currentTimeMillis() / 1000);
		}
		long id = db.insert("images", null, row);
		changed();
		return ContentUris.withAppendedId(IMAGES, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("images", values, where(uri, selection), selectionArgs);
		if (count > 0) {
			changed();
		}
		return count;
	}

	/** Deleting a row deletes its file too, as on the device. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where = where(uri, selection);
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = db.query("images", new String[] { "_data" }, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			paths.add(cursor.getString(0));
		}
		cursor.close();
		int count = db.delete("images", where, selectionArgs);
		for (String path : paths) {
			new File(path).delete();
		}
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		if (matcher.match(uri) == IMAGES_DIR) {
			return "vnd.android.cursor.dir/image";
		}
		Cursor cursor = query(uri, new String[] { "mime_type" }, null, null, null);
		String type = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return type;
	}

	/** Opens the row's file; MediaStore.Images.Thumbnails.getThumbnail reads it, insertImage writes it. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		if (path == null) {
			throw new FileNotFoundException("No image row for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	// The images collection, or one row of it (its id joined to the caller's selection).
	private String where(Uri uri, String selection) {
		switch (matcher.match(uri)) {
		case IMAGES_DIR:
			return selection;
		case IMAGES_ID:
			String byId = "_id = " + ContentUris.parseId(uri);
			return selection == null ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	// MediaStore's bucket id: the hash of the lower-cased parent directory path.
	private static int bucketId(File file) {
		return file.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
	}

	// The app watches the images collection uri (without descendants).
	private void changed() {
		getContext().getContentResolver().notifyChange(IMAGES, null);
	}
}
