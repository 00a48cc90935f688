/*
 * Thin wrapper that forwards debug messages straight to android.util.Log.d.
 */
package cn.sysavex.wallet.sp.util;

import android.util.Log;

public class IosaLogUtil {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
