/*
 * Keeps decoded bitmaps in an in-memory LRU cache and lazily builds process-wide Volley request
 * queues and image loaders that all share that one cache. getImageLoader and getIconLoader each
 * get their own disk-backed queue, 12 MB under "image" and 4 MB under "icons". Both pass the same
 * BitmapLru from getImageCache, so a bitmap fetched by either loader is visible to the other. The
 * static fields hold these instances for the life of the process. clearCache and
 * putBitmapIntoCache do nothing until one of the loaders has created the cache.
 */
package com.weltadex.news.tools;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.weltadex.volley.WeltadexDiskBasedCache;
import com.weltadex.volley.WeltadexImageLoader;

import java.io.File;

public class BitmapLru implements ImageLoader.ImageCache {
	private final static String LOG_TAG = BitmapLru.class.getSimpleName();
	private static ImageLoader imageLoader = null;
	private static RequestQueue imageRequestQueue = null;
	private static BitmapLru imageCache = null;
	private static ImageLoader iconLoader = null;

	private final static int MEGABYTE = 1024 * 1024;
	private final LruCache<String, Bitmap> cache;

	/**
	 * maxSize is a byte budget, because sizeOf below reports each entry's size in bytes rather
	 * than counting entries.
	 */
	public BitmapLru(Context context, int maxSize) {
		Log.d(LOG_TAG, "maxSize=" + maxSize);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@SuppressLint("NewApi")
			protected int sizeOf(String key, Bitmap value) {
				// When UiUtils.isOldAndroid() is true the size is computed as row bytes times
				// height instead of getByteCount; for example, a 100x100 ARGB_8888 bitmap counts
				// 400 * 100 = 40,000 bytes.
				return UiUtils.isOldAndroid() ? value.getRowBytes() * value.getHeight() : value.getByteCount();
			}
		};
	}

	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		// Bitmaps larger than a quarter of the budget are only logged, which keeps one image from
		// displacing most of the cache; with a 6,710,886-byte cache the limit is 1,677,721, so a
		// 1000x500 ARGB_8888 bitmap of 2,000,000 bytes is skipped.
		if (bitmap.getRowBytes() * bitmap.getHeight() > cache.maxSize() / 4) {
			Log.d(LOG_TAG, "image " + url + " too large for memory cache:"
					+ bitmap.getRowBytes() * bitmap.getHeight());
		} else {
			cache.put(url, bitmap);
		}
	}

	public void clear() {
		cache.evictAll();
	}

	public static ImageLoader getImageLoader(Context context) {
		if (imageLoader == null) {
			// The queue is created and started before the loader wraps it, and the same queue is
			// returned to any other caller of getRequestQueue.
			RequestQueue queue = getRequestQueue(context);
			imageLoader = new WeltadexImageLoader(queue, getImageCache(context));
		}
		return imageLoader;
	}

	public static RequestQueue getRequestQueue(Context context) {
		if (imageRequestQueue == null) {
			imageRequestQueue = newRequestQueue(context, "image", 12 * MEGABYTE);
		}

		return imageRequestQueue;
	}

	private static ImageLoader.ImageCache getImageCache(Context context) {
		if (imageCache == null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The budget is a tenth of the app's per-process heap class; a memory class of 64
			// gives 64 * 1,048,576 / 10 = 6,710,886 bytes.
			imageCache = new BitmapLru(context, (MEGABYTE * am.getMemoryClass()) / 10);
		}
		return imageCache;
	}

	public static ImageLoader getIconLoader(Context context) {
		if (iconLoader == null) {
			// This queue is reachable only through iconLoader, unlike the image queue, which is
			// also kept in a static field.
			RequestQueue queue = newRequestQueue(context, "icons", 4 * MEGABYTE);
			iconLoader = new WeltadexImageLoader(queue, getImageCache(context));
		}
		return iconLoader;
	}

	public static void clearCache() {
		if (imageCache != null) {
			imageCache.clear();
		}
	}

	public static void putBitmapIntoCache(String source, ImageView imageView) {
		if ((imageCache != null) && (source != null) && (imageView != null)) {
			// The key comes from WeltadexImageLoader.getCacheKey using the view's current width
			// and height, so only a lookup with the same source and dimensions finds this entry.
			String key = WeltadexImageLoader.getCacheKey(source, imageView.getWidth(), imageView.getHeight());
			if (imageCache.getBitmap(key) == null) {
				Drawable drawable = imageView.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					if (bitmap != null) {
						Log.d(LOG_TAG, "putBitmapIntoCache() cacheKey=" + key);
						// This writes straight to the LruCache and skips putBitmap's
						// quarter-of-budget limit; the lookup above keeps an existing entry under
						// the key from being replaced.
						imageCache.cache.put(key, bitmap);
					}
				}
			}
		}
	}

	private static RequestQueue newRequestQueue(Context context, String dir, int maxSize) {
		File cacheDir = new File(context.getCacheDir(), dir);
		// This fallback is kept if the package lookup fails; otherwise the user agent becomes
		// packageName/versionCode.
		String userAgent = "volley/0";

		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		HttpStack stack;
		// HurlStack is used from API 9 on, so the user agent built above reaches only the older
		// HttpClientStack path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			stack = new HurlStack();
		} else {
			// Before API level 9 the Apache HTTP client stack is used.
			stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
		}

		Network network = new BasicNetwork(stack);

		// Instantiate a cache that determines the cache
		// directory and the total size of the request
		// cache in bytes.
		DiskBasedCache cache = new WeltadexDiskBasedCache(context, cacheDir, maxSize);

		// Set up the request queue.
		RequestQueue requestQueue = new RequestQueue(cache, network);

		// The request queue must be started to begin
		// processing network requests.
		requestQueue.start();

		return requestQueue;
	}
}
