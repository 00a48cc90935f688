/*
 * Maps a VolleyError to a fixed Chinese message by its error type, falling back to the app's
 * net_err string.
 */
package com.pelberex.onekiss.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.pelberex.onekiss.R;

/**
 * 把 VolleyError 转成给用户看的提示
 */
public class VolleyErrorHelper {

	public static String getMessage(VolleyError error, Context context) {
		if (error instanceof TimeoutError) {
			return "网络请求超时,请稍后重试";
		} else if (error instanceof ServerError || error instanceof AuthFailureError) {
			return "服务器异常,请稍后重试";
		} else if (error instanceof NoConnectionError) {
			return "网络不可用,请检查网络设置";
		}
		// Any other type, including a plain VolleyError, gets the generic string resource.
		return context.getString(R.string.net_err);
	}
}
