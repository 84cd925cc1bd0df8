/*
 * Acts as a popup menu click listener that forwards clicks to the listener field; while that field
 * is null, every click reports false, meaning not handled.
 */
package com.pridelin.wallpaper.util;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import java.util.ArrayList;

public class CustomMenu implements PopupMenu.OnMenuItemClickListener{
	private PopupMenu.OnMenuItemClickListener listener;
	private ArrayList<Object> items ;
	private Context context;
	
	public CustomMenu(Context context) {
		this.context = context;
		items = new ArrayList<Object>();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return listener!=null?listener.onMenuItemClick(item):false;
	}

}
