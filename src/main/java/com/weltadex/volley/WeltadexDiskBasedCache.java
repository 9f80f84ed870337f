package com.weltadex.volley;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.weltadex.news.tools.BaseNewsClientTask;

import java.io.File;

public class WeltadexDiskBasedCache extends DiskBasedCache {

	/**
	 * Computed in int arithmetic: 604,800,000 fits, but four weeks would overflow.
	 */
	private static final long ONE_WEEK = 1000 * 60 * 60 * 24 * 7;
	
	private Context context;
	
	/**
	 * Constructs an instance of the DiskBasedCache at the specified directory.
	 *
	 * @param rootDirectory       The root directory of the cache.
	 * @param maxCacheSizeInBytes The maximum size of the cache in bytes.
	 */
	public WeltadexDiskBasedCache(Context context, File rootDirectory, int maxCacheSizeInBytes) {
		super(rootDirectory, maxCacheSizeInBytes);
		this.context = context;
	}
	
	@Override
	public synchronized Cache.Entry get(String key) {
		Cache.Entry result = super.get(key);
		// On slow networks a cache hit stays fresh another week, skipping the refetch.
		if(result != null && !BaseNewsClientTask.isNetworkFast(this.context)) {
			result.ttl = System.currentTimeMillis() + ONE_WEEK;
			result.softTtl = result.ttl;
		}
		return result;
	}

	@Override
	public synchronized void put(String key, Cache.Entry entry) {
		// On slow networks the server expiry is replaced by a week; softTtl equal to ttl prevents an
		// early refresh. Fast networks keep the server's expiry.
		if (!BaseNewsClientTask.isNetworkFast(this.context)) {
			entry.ttl = System.currentTimeMillis() + ONE_WEEK;
			entry.softTtl = entry.ttl;
		}
		super.put(key, entry);
	}
}
