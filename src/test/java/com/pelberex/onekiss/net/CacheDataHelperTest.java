/*
 * Checks that the JSON cache returns the last value saved under a key, keeps different keys apart
 * and yields null for a key that was never saved.
 */
package com.pelberex.onekiss.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDataHelperTest {

	private String read(CacheDataHelper cache, String key) {
		// The listener must fire before getJSONCache returns; a result still reading unset would
		// show that it did not.
		final String[] got = { "unset" };
		cache.getJSONCache(key, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {
			public void backCacheDataResult(String value) {
				got[0] = value;
			}
		});
		return got[0];
	}

	@Test
	public void returnsWhatItSavedUnderEachKey() {
		CacheDataHelper cache = CacheDataHelper.getInstance(RuntimeEnvironment.getApplication());
		cache.saveJSONCache("{\"NAME\":\"一卡通\"}", "http://host/trans/app/user_info_10001");
		cache.saveJSONCache("[1,2]", "http://host/trans/app/user_info_10002");
		// Saving again under the first key replaces its value.
		cache.saveJSONCache("{\"NAME\":\"新\"}", "http://host/trans/app/user_info_10001");
		assertEquals("{\"NAME\":\"新\"}", read(cache, "http://host/trans/app/user_info_10001"));
		assertEquals("[1,2]", read(cache, "http://host/trans/app/user_info_10002"));
		assertNull(read(cache, "http://host/trans/app/never_saved"));
	}
}
