/*
 * Static helpers for version lookup, money formatting, installed-package checks, file permission
 * changes and APK install; two of them forward to appupdate.Utils.
 */
package com.pelberex.onekiss.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelberex.onekiss.appupdate.Utils;

import java.text.DecimalFormat;

public class CommonUtils {

	/**
	 * 本地 app 版本名
	 */
	public static String getVersion(Context context) {
		return Utils.getVersion(context);
	}

	/**
	 * 金额保留两位小数
	 */
	public static String getMoney(String money) {
		// "3.5" gives "3.50" and ".5" gives "0.50"; text that is not a number throws
		// NumberFormatException.
		return new DecimalFormat("#0.00").format(Double.parseDouble(money));
	}

	/**
	 * 是否已安装某包名的应用
	 */
	public static boolean isApkInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 修改文件权限
	 */
	public static void chmod(String permission, String path) {
		try {
			// exec starts the command and returns without waiting for it to finish.
			Runtime.getRuntime().exec("chmod " + permission + " " + path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 安装缓存目录下的 apk
	 */
	public static void openApk(Context context, String apkName) {
		Utils.openApk(context, apkName);
	}
}
