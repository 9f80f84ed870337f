package com.weltadex.volley;

import android.widget.ImageView.ScaleType;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class WeltadexImageLoader extends ImageLoader {

	public WeltadexImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}

	/**
	 * The memory cache key under which get(url, listener, maxWidth, maxHeight) stores its bitmap;
	 * that call scales with CENTER_INSIDE.
	 */
	public static String getCacheKey(String url, int maxWidth, int maxHeight) {
		return "#W" + maxWidth + "#H" + maxHeight + "#S" + ScaleType.CENTER_INSIDE.ordinal() + url;
	}
}
