/*
 * Inherits all of its parsing from DataArrayParser unchanged and only passes the page number and
 * keyword on to it.
 */
package com.pridelin.wallpaper.util;

/**
 * Parses one page of a wallpaper list in the same format as DataArrayParser; its rows are queued
 * as inserts into the list cache (the list tables have no terms column: callers pass null terms).
 */
public class TotalCountParser extends DataArrayParser {

	public TotalCountParser(int pageNo, String keyword) {
		super(pageNo, keyword);
	}
}
