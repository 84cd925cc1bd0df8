/*
 * SAX callback that builds WallpaperItems from wallpaper elements and reads the list total from
 * the wallpapers element. count keeps running for the handler's whole lifetime, so each parse
 * needs a new handler to start again at offset.
 */
package com.pridelin.wallpaper.util;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a thumbnail list:
 * &lt;wallpapers total="n"&gt;&lt;wallpaper id="" name="" thumbUrl="" url=""/&gt;...&lt;/wallpapers&gt;.
 * The i-th wallpaper goes into the cache at offset + i.
 */
public class ThumbnailUrlHandler extends DefaultHandler {
	private HashMap<Integer, WallpaperItem> cache;
	private int offset;
	private int count = 0;
	private int total = -1;

	public ThumbnailUrlHandler(HashMap<Integer, WallpaperItem> cache, int offset) {
		this.cache = cache;
		this.offset = offset;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("wallpapers".equals(qName)) {
			// A missing total attribute makes parseInt throw NumberFormatException.
			total = Integer.parseInt(attributes.getValue("total"));
		} else if ("wallpaper".equals(qName)) {
			WallpaperItem item = new WallpaperItem();
			item.name = attributes.getValue("name");
			item.thumbUrl = attributes.getValue("thumbUrl");
			item.url = attributes.getValue("url");
			// With offset 40, the third wallpaper goes to key 42; an existing entry at that key is
			// replaced.
			cache.put(offset + count, item);
			count++;
		}
	}

	/** The list's total count, or -1 when nothing was parsed. */
	public int getTotal() {
		return total;
	}
}
