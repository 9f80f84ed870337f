package com.weltadex.news.view.adapter;

import android.content.Context;
import android.support.v4.widget.CursorAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.weltadex.news.tools.BitmapLru;

/**
 * Cursor adapter whose rows load images through the app's shared image cache. Cursors come from
 * loaders (swapCursor), so there is no auto-requery.
 */
public abstract class ImageLoaderCursorAdapter extends CursorAdapter {

    public ImageLoaderCursorAdapter(Context context) {
        super(context, null, 0);
    }

    protected ImageLoader getImageLoader() {
        return BitmapLru.getImageLoader(mContext);
    }
}
