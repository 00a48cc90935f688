// Stand-in for com.baidu.android.pushservice.PushManager (Baidu Cloud Push SDK, not served by any registry).
// Push is an outside service: starting it does nothing here.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
