/*
 * Renders each drawer title into a row inflated from layoutResId and gives the row at the selected
 * position a different background. The selected index is read only in getView, so a setSelected
 * call shows up when the rows are drawn again.
 */
package com.pridelin.wallpaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelin.wtwallpaper.R;

public class DrawerAdapter extends ArrayAdapter<String> {
    
    Context context;
    
    int layoutResId;
    
    String titles[] = null;
    
    int selected;
    
    // 设置选中的item
    public void setSelected(int selectedItem) {
        selected = selectedItem;
    }
    
    public int getSelected() {
        return selected;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, and a new one is inflated without a parent.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResId, null);
        }
        TextView title = (TextView) view.findViewById(R.id.text);
        title.setText(titles[position]);
        ImageView iv = (ImageView) view.findViewById(R.id.drawer_icon);
        switch (position) {
        
        }
        // The background is set on every call because a reused row still carries the background of
        // the row it showed before.
        updateBackground(view, position,selected);
        return view;
    }
    private void updateBackground(View view, int position,int selectedPos) {
        if(position == selectedPos) view.setBackgroundResource(R.drawable.item_selector_bg);
        else view.setBackgroundResource(R.drawable.item_normal_bg);
    }
    
    protected DrawerAdapter(){
    	super(null,0);
    }
}
