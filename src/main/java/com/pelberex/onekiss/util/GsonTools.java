/*
 * Parses JSON into the given class with a fresh Gson and returns null on any parse exception.
 */
package com.pelberex.onekiss.util;

import com.google.gson.Gson;

public class GsonTools {

	/**
	 * 解析 json,失败返回 null
	 */
	public static <T> T getData(String json, Class<T> cls) {
		try {
			return new Gson().fromJson(json, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
