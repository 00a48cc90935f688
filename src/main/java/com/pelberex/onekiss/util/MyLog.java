/*
 * Writes debug lines under one tag, gated by the static ApplicationController.isPrintLog flag,
 * which is read on each call.
 */
package com.pelberex.onekiss.util;

import android.util.Log;

import com.pelberex.onekiss.ApplicationController;

public class MyLog {

	private static final String TAG = "OneKiss";

	/**
	 * 调试日志,ApplicationController.isPrintLog 关闭时不输出
	 */
	public static void print(String msg) {
		if (ApplicationController.isPrintLog) {
			Log.d(TAG, String.valueOf(msg));
		}
	}
}
