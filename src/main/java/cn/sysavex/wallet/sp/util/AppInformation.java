/*
 * Asks PackageManager whether a package is present and answers in ResponseCode style. The
 * singleton keeps whichever Context was passed last.
 */
package cn.sysavex.wallet.sp.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInformation {
	/**
	 * Equals the OSA success code, so a caller can test the result against 1000 just as it does
	 * for OSA calls.
	 */
	private static final int INSTALLED = 1000;
	private static AppInformation instance;
	private Context context;

	private AppInformation() {
	}

	public static synchronized AppInformation getInstance(Context context) {
		if (instance == null) {
			instance = new AppInformation();
		}
		instance.context = context;
		return instance;
	}

	/** 已安装返回 1000，否则 ResponseCode.FAIL */
	public int isAppInstalled(String packageName) {
		try {
			// Flag 0 asks for no extra details; only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return INSTALLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ResponseCode.FAIL;
		}
	}
}
