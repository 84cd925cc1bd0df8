/*
 * Plain holder pairing a label with its value and a position index.
 */
package com.pridelin.wallpaper.util;

public class ItemRecord {
	public String label;
	public String value;
	public int index;
}
