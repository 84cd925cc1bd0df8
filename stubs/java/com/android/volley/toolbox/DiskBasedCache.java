// Stand-in for the app's modified Volley DiskBasedCache (obfuscated there as com.android.volley.toolbox.c):
// one file per key in a folder, the oldest files deleted when the folder grows past its limit.
package com.android.volley.toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DiskBasedCache {
	private final File root;
	private int maxBytes;
	/** Bytes in the folder, or -1 until first counted. */
	private long size = -1;

	public DiskBasedCache(File root, int maxBytes) {
		this.root = root;
		this.maxBytes = maxBytes;
	}

	/** The file that holds (or would hold) the entry for key. */
	public File getFileForKey(String key) {
		int half = key.length() / 2;
		return new File(root, String.valueOf(key.substring(0, half).hashCode())
				+ String.valueOf(key.substring(half).hashCode()));
	}

	/** The cached file for key, marked as just used, or null when there is none. */
	public synchronized File get(String key) {
		File file = getFileForKey(key);
		if (!file.isFile()) {
			return null;
		}
		file.setLastModified(System.currentTimeMillis());
		return file;
	}

	/** Stores the stream's bytes under key and returns the file. */
	public File put(String key, InputStream in) throws IOException {
		root.mkdirs();
		File tmp = File.createTempFile("tmp", null, root);
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
		synchronized (this) {
			File file = getFileForKey(key);
			long old = file.length();
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new IOException("cannot write " + file);
			}
			if (size >= 0) {
				size += file.length() - old;
			}
			prune();
			return file;
		}
	}

	public synchronized void setMaxSize(int bytes) {
		maxBytes = bytes;
		prune();
	}

	/** Deletes the least recently used files until the folder fits within the limit. */
	private void prune() {
		if (size >= 0 && size <= maxBytes) {
			return;
		}
		File[] files = root.listFiles();
		if (files == null) {
			return;
		}
		// Times are read once: files still being written elsewhere change while sorting.
		final Map<File, Long> times = new HashMap<File, Long>();
		size = 0;
		for (File f : files) {
			size += f.length();
			times.put(f, f.lastModified());
		}
		if (size <= maxBytes) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return times.get(a).compareTo(times.get(b));
			}
		});
		for (int i = 0; i < files.length && size > maxBytes; i++) {
			long len = files[i].length();
			if (files[i].delete()) {
				size -= len;
			}
		}
	}
}
