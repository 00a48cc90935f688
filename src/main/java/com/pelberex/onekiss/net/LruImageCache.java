/*
 * A process-wide LruCache used as Volley's ImageLoader memory cache, keyed by the cache key
 * ImageLoader passes in.
 */
package com.pelberex.onekiss.net;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley ImageLoader 的内存图片缓存,容量为最大内存的 1/8
 */
public class LruImageCache implements ImageLoader.ImageCache {

	private static LruImageCache instance;
	private LruCache<String, Bitmap> mMemoryCache;

	private LruImageCache() {
		// The size is in bytes because sizeOf returns bytes; with a 64 MB heap limit the cache
		// holds 8 MB of bitmaps.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts a bitmap's pixel bytes, so eviction follows memory use rather than the
				// number of bitmaps.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized LruImageCache instance() {
		if (instance == null) {
			instance = new LruImageCache();
		}
		return instance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mMemoryCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}
}
