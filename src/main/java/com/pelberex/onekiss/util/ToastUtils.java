/*
 * Shows a toast with the given text and duration through Toast.makeText.
 */
package com.pelberex.onekiss.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * @param duration Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
	 */
	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
