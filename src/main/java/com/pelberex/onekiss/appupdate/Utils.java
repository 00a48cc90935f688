/*
 * Helpers for the in-app update flow. The flow reads the app's version name, checks for or deletes
 * a downloaded package in the cache directory, and prompts the user to download or install it. The
 * cached file is always named after the last path segment of the update URL. Downloading is handed
 * to DownLoadNotifiTool with the cache directory as target, and openApk later reads the same path.
 * forcedUpdate "0" means the user may cancel, which is reported through
 * InstallationCallBack.cancel; any other value leaves no cancel button.
 */
package com.pelberex.onekiss.appupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.Toast;

import com.pelberex.onekiss.util.MyDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Utils {
	public static final String ZERO = "0";
	/**
	 * Returns the versionName of this app's own package, or an empty string if the lookup throws
	 * for any reason.
	 */
	public static String getVersion(Context context) {// 获取版本号
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * @Title: BitmapStrByBase64
	 * @Description: 将Bitmap转换成字符流
	 * @param bit
	 * @return
	 */

	public static String BitmapStrByBase64(Bitmap bit) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting, so the string always decodes to a JPEG
		// regardless of the bitmap's source format.
		bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);// 参数100表示不压缩
		byte[] bytes = bos.toByteArray();
		// Base64.DEFAULT wraps the output with line breaks, so callers that need a single-line
		// value must strip them.
		return Base64.encodeToString(bytes, Base64.DEFAULT);

	}

	/**
	 * 判断对应的文件已经下载成功
	 * @return
	 */
	public static boolean isExitUpFile(Context context, String apkName){
		// Builds the same cache-dir-plus-name path that the download target and openApk use, so
		// apkName must be the bare file name from the URL.
		File file = new File(context.getCacheDir().getAbsolutePath()+"/"+apkName);
		return file.exists();
	}
	
	/**
	 * 根据网络地址获取文件名称
	 * 
	 * @param url
	 * @return
	 */
	private static String getFileName(String url) {
		// Takes everything after the last '/'; for example "a/b/app.apk" gives "app.apk", and a
		// URL with no slash is returned whole because lastIndexOf yields -1.
		return url.substring(url.lastIndexOf("/") + 1, url.length());
	}

	/**
	 * Lets the caller react to the user's choice; cancel and installation are invoked from the
	 * dialogs here, while downloadUpdate is left to the download code.
	 */
	public static interface InstallationCallBack {
		void downloadUpdate();

		void cancel();

		void installation();
	}

	public static void installationDialog(final Activity context, String url,String forcedUpdate,final InstallationCallBack installationCallBack) {
		final String appName = url.substring(url.lastIndexOf("/") + 1,
				url.length());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("温馨提醒");
		builder.setMessage("检测到已下载新版本,是否安装！");
		// 当点安装按钮时安装已下载的apk
		builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Starts the installer before notifying the callback, so the callback runs after
				// the intent has been sent.
				openApk(context,appName);
				installationCallBack.installation();

			}
		});
		// 非强制更新时才可取消
		if(forcedUpdate.equals(ZERO)){
			// Only forcedUpdate "0" gets a cancel button; otherwise install is the sole button and
			// setCancelable(false) blocks back-key and outside-touch dismissal.
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							installationCallBack.cancel();
						}
					});
		}
		builder.setCancelable(false);
		builder.create().show();

	}
	public static void openApk(Context context,String appName){
		//安装apk
		Intent intent = new Intent();
		// NEW_TASK is required because context may be a non-Activity Context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(context.getCacheDir().getAbsoluteFile()+"/"+appName);
		// Grants the installer read access to the content URI that ApkProvider builds for the
		// cached file.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(ApkProvider.installUri(context, file),"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	public static void updateDialog(final Activity activity,final String url,final String apkName,final String notifiName,final int notifiIconId, final String forcedUpdate,String version,String msg,final InstallationCallBack installationCallBack) {
		boolean flag = false;
		// flag is true only when forcedUpdate is "0" and is passed to MyDialog next to the fixed
		// true argument.
		if(forcedUpdate.equals(ZERO))
			flag = true;
		MyDialog.showUpdateDialog(activity, "发现新版本 v" + version
				, msg, "立即更新", true, flag, new MyDialog.DialogBtnCallBack() {

					@Override
					public void confirmCallBack() {
						// The target directory ends with "/" so that it joins with apkName into
						// the path openApk reads.
						DownLoadNotifiTool.instance(activity).
							updateAppVersion(url, apkName, activity.getCacheDir().getAbsolutePath()+"/", notifiName, notifiIconId,forcedUpdate,installationCallBack);
					}

					@Override
					public void cancelCallBack() {
						installationCallBack.cancel();
					}
				
			});
	}
	/**
	 * 删除旧安装包并弹出版本更新提示
	 * 
	 * @param url
	 */
	public static void updateAppVersion(final Activity activity,final String  url,final String notifiName,final int notifiIconId, final String forcedUpdate,String version,String msg,final InstallationCallBack installationCallBack){
		String appName = getFileName(url);
		try {
			// Deletes any earlier file with the same name, so isExitUpFile reports false until the
			// new download writes it; errors here are ignored.
			File file = new File(activity.getCacheDir().getAbsolutePath()+"/"+appName);
			if(file != null && file.exists()){
				file.delete();
			}
		} catch (Exception e) {
		}
		// An empty URL shows a toast instead of the dialog, although the cache file has already
		// been looked up by its empty name.
		if (url.equals("")) {
			Toast.makeText(activity, "程序更新地址不可用", Toast.LENGTH_LONG).show();
		}else{
			updateDialog(activity, url, appName, notifiName,notifiIconId, forcedUpdate, version,msg,installationCallBack);
		}
	}
	/**
	 * 下载提示
	 */
	public static void downDialog(final Context activity,String notice ,
			final String url, final String apkName,final String notifiName,final int notifiIconId, final String forcedUpdate,final InstallationCallBack installationCallBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("温馨提醒");
		// A null or empty notice falls back to the fixed default question.
		if(notice!= null && !notice.equals("")){
			builder.setMessage(notice+"");
		}else
			builder.setMessage("是否下载安装“和包”?");
		// 当点下载按钮时从服务器上下载新的apk
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DownLoadNotifiTool.instance(activity).
				updateAppVersion(url, apkName, activity.getCacheDir().getAbsolutePath()+"/", notifiName, notifiIconId,forcedUpdate,installationCallBack);
			}
		});
		// 非强制更新时才可取消
		if(forcedUpdate.equals(ZERO)){
			// Same rule as installationDialog: without "0" the user can only start the download.
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							installationCallBack.cancel();
						}
					});
		}
		builder.setCancelable(false);
		builder.create().show();
	}
}
