// Stand-in for com.baidu.mobstat.StatService (Baidu Mobile Statistics SDK, not served by any registry).
// Statistics are an outside service: every call does nothing here.
package com.baidu.mobstat;

import android.content.Context;
import android.webkit.WebView;

public class StatService {

	public static void setLogSenderDelayed(int seconds) {
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
	}

	public static void bindJSInterface(Context context, WebView webView) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
