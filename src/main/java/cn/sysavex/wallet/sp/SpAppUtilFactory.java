/*
 * Returns SpAppOSAA.getInstance(context) as the SpAppUtil implementation callers use.
 */
package cn.sysavex.wallet.sp;

import android.content.Context;

public class SpAppUtilFactory {

	public static SpAppUtil createSpaAppUtil(Context context) {
		return SpAppOSAA.getInstance(context);
	}
}
