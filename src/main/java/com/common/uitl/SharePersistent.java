/*
 * Saves strings and ints by key in one private SharedPreferences file named share_persistent.
 * Writes use commit, which blocks the caller until the file is written. A missing key reads back
 * as "" through getPerference and as 0 through getInt.
 */
package com.common.uitl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地持久化存储(独立的 SharedPreferences 文件)
 */
public class SharePersistent {

	private static final String PREFS_NAME = "share_persistent";

	private static SharedPreferences getPrefs(Context context) {
		// A key must be read with the getter that matches the type it was saved with;
		// SharedPreferences throws ClassCastException otherwise.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void savePerference(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void savePerference(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static String getPerference(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static int getInt(Context context, String key) {
		return getPrefs(context).getInt(key, 0);
	}
}
