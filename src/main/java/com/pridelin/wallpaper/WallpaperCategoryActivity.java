/*
 * Lists wallpaper category titles from R.array.category_titles and returns the choice to the
 * caller as the "thumb_type" extra of a RESULT_OK result. Tapping a row returns its position. The
 * back arrow and the back key both return 0, the same value as the first row. The search button
 * opens SearchActivity without finishing this screen.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelin.wtwallpaper.R;

public class WallpaperCategoryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;

    private ListView listView;
    private ImageView backView;

    private ImageButton searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_category_activity);

        context = this;

        bindViews();
        setupAdapter();
        setListeners();

    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.listView_category);
        backView = (ImageView) findViewById(R.id.imageView_back);
        searchButton = (ImageButton) findViewById(R.id.imageButton_search);
    }

    private void setupAdapter() {
        listView.setAdapter(new CategoryAdapter());
    }

    private void setListeners() {
        backView.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_back:
                Intent data = new Intent();
                // Backing out still reports RESULT_OK, with type 0.
                data.putExtra("thumb_type", 0);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.imageButton_search:
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("thumb_type", 0);
        setResult(RESULT_OK, data);
        finish();
    }

    private class CategoryAdapter extends BaseAdapter {

        String[] labels;

        /**
         * Labels are read once, and their order defines the positions that onItemClick returns.
         */
        CategoryAdapter() {
            labels = getResources().getStringArray(R.array.category_titles);
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View innerLayout;
            // A row is inflated only when no recycled view is given. The label is set on every
            // call because a recycled row still shows its previous text.
            if (convertView == null) {
                innerLayout = (LinearLayout) View.inflate(context, R.layout.category_item_layout, null);
            } else {
                innerLayout = convertView;
            }
            TextView labelView = (TextView) innerLayout.findViewById(R.id.textView_label);
            labelView.setText(labels[position]);

            ImageView iconView = (ImageView) innerLayout.findViewById(R.id.imageView_icon);

            return innerLayout;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // The position is the index into category_titles, so the third title returns 2.
        data.putExtra("thumb_type", position);
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
