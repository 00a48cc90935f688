package com.pelberex.onekiss.net;

/**
 * 读取缓存的回调
 */
public interface CacheDataResultListener {

	/**
	 * @param value 缓存内容,没有缓存时为 null
	 */
	void backCacheDataResult(String value);
}
