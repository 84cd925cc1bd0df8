/*
 * Holds one color's names, hex, RGB and CMYK texts, and converts between that form, an Android
 * color int, a dash-separated string and a Bundle. The literal string "null" is treated like a
 * missing value throughout. When hex is missing it is derived from the parsed RGB numbers, so most
 * entry points fill hex in as they build the object. Several methods, toString among them, write
 * back into the public fields instead of only reading them.
 */
package com.pridelin.wallpaper.util;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

public class RalColor {
	public String nameEn;
	public String nameCn;
	public String hex;
	public String rgb;
	/**
	 * Parsed form of rgb as {r, g, b}. toColorInt fills it lazily when it is null.
	 */
	public int[] rgbValues;

	public String cmyk;
	public String ralNum;
	
	/**
	 * Prefers hex, where "null" counts as missing. Without hex it parses rgb, so at least one of
	 * the two must be present and well-formed. Color.parseColor needs the "#RRGGBB" form that
	 * computeHex also produces.
	 */
	public int toColorInt(){
		int color = 0;
		if (hex!=null && !hex.equals("null")) {
			color = Color.parseColor(hex);
		} else {
			if (rgbValues == null) {
				rgbValues = parseRgb(rgb);
			}
			color = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
		}
		return color;
	}
	
	/**
	 * Does not store the computed value, and returns null when both hex and rgbValues are missing.
	 */
	public String getHex() {
		if (hex != null && !hex.equals("null")) {
			return hex;
		}
		// compute the hex value from RGB
		return computeHex();
	}
	
	@Override
	public String toString() {
		if (nameEn == null) {
			nameEn = "null";
		}
		
		if (nameCn == null) {
			nameCn = "null";
		}
		
		if (hex == null || hex.equals("null")) {
			hex = this.computeHex();
			if (hex == null || hex.equals("null")) {
				hex = "null";
			}
		}
		
		if (rgb == null) {
			rgb = "null";
		}
		
		if (cmyk == null) {
			cmyk = "null";
		}
		
		if (ralNum == null) {
			ralNum = "null";
		}
		
		return nameEn + "-" + nameCn + "-" + hex + "-" + rgb + "-" + cmyk + "-"
				+ ralNum;
	}
	
	/**
	 * Each channel becomes two hex digits from value/16 and value%16. For example 200,16,5 gives
	 * C8, 10 and 05, so "#C81005". Channels are expected in 0 to 255; a value of 256 or more gives
	 * more than two characters for that channel.
	 */
	public String computeHex() {
		if (rgbValues == null) {
			return null;
		}
		int r = rgbValues[0];
		int g = rgbValues[1];
		int b = rgbValues[2];
		String sr = "";
		String sg = "";
		String sb = "";

		int ir = r / 16;
		int br = r % 16;
		if (ir == 10) {
			sr += "A";
		} else if (ir == 11) {
			sr += "B";
		} else if (ir == 12) {
			sr += "C";
		} else if (ir == 13) {
			sr += "D";
		} else if (ir == 14) {
			sr += "E";
		} else if (ir == 15) {
			sr += "F";
		} else {
			sr += String.valueOf(ir);
		}
		if (br == 10) {
			sr += "A";
		} else if (br == 11) {
			sr += "B";
		} else if (br == 12) {
			sr += "C";
		} else if (br == 13) {
			sr += "D";
		} else if (br == 14) {
			sr += "E";
		} else if (br == 15) {
			sr += "F";
		} else {
			sr += String.valueOf(br);
		}

		int ig = g / 16;
		int bg = g % 16;
		if (ig == 10) {
			sg += "A";
		} else if (ig == 11) {
			sg += "B";
		} else if (ig == 12) {
			sg += "C";
		} else if (ig == 13) {
			sg += "D";
		} else if (ig == 14) {
			sg += "E";
		} else if (ig == 15) {
			sg += "F";
		} else {
			sg += String.valueOf(ig);
		}
		if (bg == 10) {
			sg += "A";
		} else if (bg == 11) {
			sg += "B";
		} else if (bg == 12) {
			sg += "C";
		} else if (bg == 13) {
			sg += "D";
		} else if (bg == 14) {
			sg += "E";
		} else if (bg == 15) {
			sg += "F";
		} else {
			sg += String.valueOf(bg);
		}
		int ib = b / 16;
		int bb = b % 16;
		if (ib == 10) {
			sb += "A";
		} else if (ib == 11) {
			sb += "B";
		} else if (ib == 12) {
			sb += "C";
		} else if (ib == 13) {
			sb += "D";
		} else if (ib == 14) {
			sb += "E";
		} else if (ib == 15) {
			sb += "F";
		} else {
			sb += String.valueOf(ib);
		}
		if (bb == 10) {
			sb += "A";
		} else if (bb == 11) {
			sb += "B";
		} else if (bb == 12) {
			sb += "C";
		} else if (bb == 13) {
			sb += "D";
		} else if (bb == 14) {
			sb += "E";
		} else if (bb == 15) {
			sb += "F";
		} else {
			sb += String.valueOf(bb);
		}
		return "#" + sr + sg + sb;
	}
	
	/**
	 * An empty string splits into an empty array and yields null. fromArray reads positions 0 to
	 * 4, so a string with two to four parts throws ArrayIndexOutOfBoundsException.
	 */
	public static RalColor parse(String str) {
		String[] array = TextUtils.split(str, "-");
		if (array.length < 2) {
			return null;
		}

		return RalColor.fromArray(array);
	}
	
	/**
	 * Keys match toBundle. rgbValues is rebuilt from the rgb string, then a missing hex is
	 * computed from it and stored.
	 */
	public static RalColor fromBundle(Bundle b) {
		RalColor color = new RalColor();
		color.nameCn = b.getString("name_cn");
		color.nameEn = b.getString("name_en");
		color.hex = b.getString("hex");
		color.rgb = b.getString("rgb");
		color.rgbValues = parseRgb(color.rgb);
		color.cmyk = b.getString("cmyk");
		color.ralNum = b.getString("ral_num");

		// compute the hex value if needed
		color.hex = color.getHex();
		return color;
	}
	
	/**
	 * rgbValues is not written; fromBundle recomputes it from rgb.
	 */
	public static Bundle toBundle(RalColor color) {
		Bundle b = new Bundle();
		
		b.putString("name_cn", color.nameCn);
		b.putString("name_en", color.nameEn);
		b.putString("hex", color.hex);
		b.putString("rgb", color.rgb);
		b.putString("cmyk", color.cmyk);
		b.putString("ral_num", color.ralNum);
		
		return b;
	}
	
	/**
	 * Reads positions 0 to 4 only; any further parts, such as ralNum from toString, are not read.
	 */
	private static RalColor fromArray(String[] array) {
		RalColor color = new RalColor();
		color.nameEn = array[0];
		color.nameCn = array[1];
		// Hex is upper-cased to match computeHex's letters, unless it is the missing marker "null"
		// in some letter case, which is kept as given.
		if (array[2] != null && !"null".equals(array[2].toLowerCase())) {
			color.hex = array[2].toUpperCase();
		} else {
			color.hex = array[2];
		}
		color.rgbValues = parseRgb(array[3]);
		color.rgb = array[3];
		color.cmyk = array[4];
		
		// compute the hex value if needed
		color.hex = color.getHex();
		return color;
	}
	
	/**
	 * Expects "r,g,b" as decimal numbers, for example "200,16,5"; null or the string "null" yields null.
	 */
	private static int[] parseRgb(String rgb){
		int[] values = null;
		if(rgb == null || "null".equals(rgb)){
			return values;
		}
		
		values = new int[3];
		// Fewer than three comma-separated parts throw ArrayIndexOutOfBoundsException, and a
		// non-numeric part or one with spaces throws NumberFormatException.
		String[] arr = rgb.split(",");
		values[0] = Integer.valueOf(arr[0]);
		values[1] = Integer.valueOf(arr[1]);
		values[2] = Integer.valueOf(arr[2]);
		return values;
	}

}
