/*
 * Loads a bitmap from a local file path, and starts background threads that parse remote XML into
 * collections the caller supplies. loadBitmap runs on the calling thread and returns null on any
 * read, decode or memory failure. downloadTopics and downloadWords each start a new thread that
 * fills the given map or list through a SAX handler. Each then reports to the caller's Handler
 * with an empty message whose code carries the result, so the collections are written off the main
 * thread and should be read only after that message arrives.
 */
package com.pridelin.wallpaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentLoader {
		
	
	/**
	 * Reads the whole file into a byte array before decoding. Returns null when the file can't be
	 * opened or read, when the data isn't a decodable image, or when memory runs out.
	 */
	public static Bitmap loadBitmap(String path){
        Bitmap bitmap = null;
		try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 image needs 8,294,400 bytes once
            // decoded.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            
        	InputStream inputStream = null;
        	BufferedInputStream buffer = null;
        	ByteArrayOutputStream baos = null;
			try {
				inputStream = new FileInputStream(path);
                buffer = new BufferedInputStream(inputStream, 8 * 1024);
                byte[] data;
                baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
				int haveRead = -1;
				while ((haveRead = buffer.read(buf)) != -1) {
		            baos.write(buf, 0, haveRead);
		        }
				data = baos.toByteArray();
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
		        try {
		        	if(baos != null){
		        		baos.close();
		        	}
		        	if(buffer != null){
		        		buffer.close();
		        	}
		        	if (inputStream != null) {
		                inputStream.close();
		            }
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
		return bitmap;
    }
	
    
    /**
     * Message codes: -1 when parsing threw, then the number of entries counted by the URL handler,
     * which is 0 when none were found.
     */
    public static void downloadTopics(final String url, final HashMap<Integer,WallpaperItem> items, final Handler handler){
        Thread t = new Thread() {
        	@Override
			public void run() {
                ThumbnailUrlHandler urlHandler = new ThumbnailUrlHandler(items, 0);
            	RemoteXmlParser loader = new RemoteXmlParser(url, urlHandler);
        		try {
					loader.parse();
				} catch (Exception e) {
					e.printStackTrace();
					// Execution continues past the catch, so a failed parse is followed by a
					// second message carrying the count gathered so far.
					handler.sendEmptyMessage(-1);
				}
        		int count = urlHandler.getTotal();
        		if(count == 0){
        			handler.sendEmptyMessage(0);
        		}else{
        			handler.sendEmptyMessage(count);
        		}
			}
        };
        t.start();
    }

    /**
     * Sends -2 when done whether or not parsing succeeded, so the caller learns of completion but
     * not of success, and must inspect words itself.
     */
    public static void downloadWords(final String url, final ArrayList<HashMap<String, String>> words, final Handler handler){
        Thread t = new Thread() {
        	@Override
			public void run() {
        		WordXmlHandler wordHandler = new WordXmlHandler(words);
        		RemoteXmlParser loader = new RemoteXmlParser(url, wordHandler);
        		try {
					loader.parse();
				} catch (Exception e) {
					e.printStackTrace();
				}
        		handler.sendEmptyMessage(-2);
			}
        };
        t.start();
    }
}
