/*
 * A Gallery that turns each settled selection into message 0 on a Handler supplied by its owner.
 * Every constructor runs init(), which turns off selection callbacks during flings and installs
 * the listener. updateHandler is protected so that MyGallery can send its own messages through the
 * same handler.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * The thumbnail-page gallery. When the selection settles on a page (selection callbacks are held
 * back during a fling), an empty message goes to the update handler.
 */
@SuppressWarnings("deprecation")
public class GridGallery extends Gallery {

    protected Handler updateHandler;

    public GridGallery(Context context) {
        super(context);
        init();
    }

    public GridGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Without this, every page passed during a fling would fire onItemSelected and send a
        // message.
        setCallbackDuringFling(false);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Until setUpdateHandler is called, selections are dropped silently.
                if (updateHandler != null) {
                    // Only what = 0 is sent and the position is not carried, so the receiver has
                    // to read the current selection itself.
                    updateHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setUpdateHandler(Handler handler) {
        this.updateHandler = handler;
    }
}
