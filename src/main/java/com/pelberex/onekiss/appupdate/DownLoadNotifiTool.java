/*
 * Downloads a file from a URL on a new thread while showing progress in an ongoing notification.
 * On success it turns the notification into a tap-to-install entry and starts the install.
 * Progress and the final update are posted to a main-looper handler, so once the thread starts the
 * shared notification builder is touched only on the main thread.
 * installationCallBack.downloadUpdate runs on the calling thread before the download begins, and
 * installation runs on the main thread only after a successful download.
 */
package com.pelberex.onekiss.appupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在通知栏显示进度下载安装包，下载完成后打开安装界面
 */
public class DownLoadNotifiTool {

	private static DownLoadNotifiTool instance;
	private Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private DownLoadNotifiTool() {
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	public static synchronized DownLoadNotifiTool instance(Context context) {
		if (instance == null) {
			instance = new DownLoadNotifiTool();
		}
		// Replaced with the application context on every call, so the singleton never keeps an
		// Activity alive.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * 下载url到saveDir+apkName，完成后安装
	 */
	public void updateAppVersion(final String url, final String apkName, final String saveDir, final String notifiName,
			final int notifiIconId, final String forcedUpdate, final Utils.InstallationCallBack installationCallBack) {
		final Context appContext = context;
		final NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Derived from the URL, so downloading the same URL again reuses and updates one
		// notification.
		final int notifiId = url.hashCode();
		final Notification.Builder builder = new Notification.Builder(appContext).setSmallIcon(notifiIconId)
				.setContentTitle(notifiName).setContentText("正在下载...").setOngoing(true).setProgress(100, 0, false);
		manager.notify(notifiId, builder.getNotification());
		installationCallBack.downloadUpdate();
		final File file = new File(saveDir + apkName);
		new Thread() {
			@Override
			public void run() {
				boolean isSucc = false;
				HttpURLConnection conn = null;
				InputStream in = null;
				OutputStream out = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					int total = conn.getContentLength();
					in = conn.getInputStream();
					out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int len, done = 0, lastPercent = 0;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						done += len;
						// The 100L makes the product a long, so a done count above about 21 MB
						// cannot overflow an int; for a total of 4,000,000 and done of 1,000,000
						// this gives 25. An unknown length (-1) keeps the percent at 0.
						final int percent = total > 0 ? (int) (done * 100L / total) : 0;
						// Posting only when the percent changes limits updates to about one per
						// percent, instead of one for each 8 KB read.
						if (percent != lastPercent) {
							lastPercent = percent;
							handler.post(new Runnable() {
								@Override
								public void run() {
									builder.setProgress(100, percent, false).setContentText(percent + "%");
									manager.notify(notifiId, builder.getNotification());
								}
							});
						}
					}
					// Closing inside the try makes a failed flush or close count as a failed
					// download; the finally block then closes again quietly.
					out.close();
					in.close();
					conn.disconnect();
					isSucc = true;
				} catch (Exception e) {
					// Any failure, including a 10-second connect or read timeout, deletes the
					// partial file, so it is never offered for install.
					file.delete();
				} finally {
					closeQuietly(out);
					closeQuietly(in);
					if (conn != null) {
						conn.disconnect();
					}
				}
				final boolean succ = isSucc;
				handler.post(new Runnable() {
					@Override
					public void run() {
						builder.setOngoing(false).setAutoCancel(true).setProgress(0, 0, false);
						if (!succ) {
							builder.setContentText("下载失败");
							manager.notify(notifiId, builder.getNotification());
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(ApkProvider.installUri(appContext, file), "application/vnd.android.package-archive");
						builder.setContentText("下载完成，点击安装")
								.setContentIntent(PendingIntent.getActivity(appContext, notifiId, intent, 0));
						manager.notify(notifiId, builder.getNotification());
						Utils.openApk(appContext, apkName);
						installationCallBack.installation();
					}
				});
			}
		}.start();
	}
}
