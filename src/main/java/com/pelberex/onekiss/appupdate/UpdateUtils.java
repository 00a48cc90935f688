/*
 * Extends Utils with a check for whether an app is installed and a getter for this app's package
 * name. Its InstallationCallBack adds nothing to the parent interface.
 */
package com.pelberex.onekiss.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 版本更新工具：Utils的updateAppVersion等，另加应用安装检查
 */
public class UpdateUtils extends Utils {

	/**
	 * 即Utils.InstallationCallBack(调用方按UpdateUtils.InstallationCallBack导入)
	 */
	public interface InstallationCallBack extends Utils.InstallationCallBack {
	}

	/**
	 * 检查packageName对应的应用是否已安装
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		// A null or empty name returns false without asking the package manager.
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 本应用包名
	 */
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
